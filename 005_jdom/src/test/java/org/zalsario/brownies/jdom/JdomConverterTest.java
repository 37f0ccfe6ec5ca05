/*
 * Tests JdomConverter on ConvBean, writing it as child elements and as attributes and reading
 * attributes back into an existing bean.
 */
package org.zalsario.brownies.jdom;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;

import org.jdom2.Element;
import org.testng.annotations.Test;
import org.zalsario.brownies.jdom.JdomConverter.StorageMode;

public class JdomConverterTest {

	@Test
	public void writeAndReadBean() {
		ConvBean bean = new ConvBean();
		bean.setName("n");
		bean.setSize(3);
		JdomConverter<ConvBean> conv = new JdomConverter<>(ConvBean.class);
		Element elem = conv.writeObject(bean);
		// The unset weight still gets an element, left empty because its value is null.
		assertEquals(JdomTools.print(elem), "<org.zalsario.brownies.jdom.ConvBean><name>n</name><size>3</size><weight></weight></org.zalsario.brownies.jdom.ConvBean>");

		bean.setName(null);
		elem = new JdomConverter<ConvBean>().setStorageMode(StorageMode.ATTRIBUTE).writeObject(bean);
		// null is written as empty value
		assertEquals(JdomTools.print(elem), "<org.zalsario.brownies.jdom.ConvBean name=\"\" size=\"3\" weight=\"\" />");

		elem.setAttribute("size", "7");
		ConvBean read = new ConvBean();
		// Weight starts as 1.5 so the null assertion below proves the read overwrote it.
		read.setWeight(1.5);
		new JdomConverter<>(ConvBean.class).setStorageMode(StorageMode.ATTRIBUTE).readObject(elem, read);
		assertEquals(read.getSize(), 7);
		// the null marker reads back as null
		assertNull(read.getWeight());
	}

}

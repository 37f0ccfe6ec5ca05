package org.zalsario.brownies.jdom;

/**
 * A public top-level bean for {@link JdomConverterTest}: the element is named after the full class name.
 */
public class ConvBean {
	String name;
	int size;
	Double weight;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public Double getWeight() {
		return weight;
	}

	public void setWeight(Double weight) {
		this.weight = weight;
	}
}

/*
 * Reads and writes objects as XML through Castor, against files or an in-memory string, optionally
 * guided by a mapping. The loadMapping methods build the Mapping that the read, write and toXml
 * overloads accept. The overloads taking a mapping file name load it again on each call and then
 * delegate to the Mapping overloads. Any exception, checked or unchecked, reaches the caller as a
 * CastorException wrapping the cause, so callers need no checked-exception handling.
 */
package org.zalsario.brownies.castor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import org.exolab.castor.mapping.Mapping;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.xml.sax.InputSource;

/**
 * Tool methods for Castor.
 *
 */
public class CastorTools {

    // -------------------------------------------------------------------------
    // MAPPING
    // -------------------------------------------------------------------------

    public static Mapping loadMapping (String file) {
        try {
            Mapping mapping = new Mapping ();
            mapping.loadMapping (file);
            return mapping;
        } catch (Exception e) {
            throw new CastorException (e);
        }
    }

    public static Mapping loadMapping (InputStream in) {
        try {
            Mapping mapping = new Mapping ();
            // The stream is wrapped in a SAX InputSource and never closed here, so the caller
            // keeps ownership of it.
            mapping.loadMapping (new InputSource (in));
            return mapping;
        } catch (Exception e) {
            throw new CastorException (e);
        }
    }

    // -------------------------------------------------------------------------
    // READING
    // -------------------------------------------------------------------------

    public static Object readObject (String file) {
        try {
            // FileReader decodes with the platform default charset; use the encoding overload when
            // the file's charset differs.
            Reader in = new BufferedReader (new FileReader (file));
            try {
                Unmarshaller unmarshaller = new Unmarshaller ();
                // With no mapping, Castor decides the result type itself; the caller receives a
                // plain Object and must cast it.
                Object obj = unmarshaller.unmarshal (in);
                return obj;
            } finally {
                // close() also runs if unmarshal throws, so the file handle is released.
                in.close ();
            }
        } catch (Exception e) {
            throw new CastorException (e);
        }
    }

    public static Object readObject (String file, String mappingFile) {
        // Called outside any try, so a mapping failure is already a CastorException, is not
        // wrapped twice, and is thrown before the data file is opened.
        Mapping mapping = loadMapping (mappingFile);
        return readObject (file, mapping);
    }

    public static Object readObject (String file, Mapping mapping) {
        try {
            Reader in = new BufferedReader (new FileReader (file));
            try {
                Unmarshaller unmarshaller = new Unmarshaller (mapping);
                Object obj = unmarshaller.unmarshal (in);
                return obj;
            } finally {
                in.close ();
            }
        } catch (Exception e) {
            throw new CastorException (e);
        }
    }

    public static Object readObject (String file, String encoding, Mapping mapping) {
        try {
            InputStream fin = new FileInputStream (file);
            try {
                // An unknown encoding name makes InputStreamReader throw
                // UnsupportedEncodingException; the finally block still closes fin.
                Reader in = new BufferedReader (new InputStreamReader (fin, encoding));
                Unmarshaller unmarshaller = new Unmarshaller (mapping);
                Object obj = unmarshaller.unmarshal (in);
                return obj;
            } finally {
                // Closing the underlying stream releases the file handle that the reader wraps.
                fin.close ();
            }
        } catch (Exception e) {
            throw new CastorException (e);
        }
    }

    // -------------------------------------------------------------------------
    // WRITING
    // -------------------------------------------------------------------------

    public static void writeObject (String file, Object obj) {
        try {
            // FileWriter creates the file, or truncates an existing one, before anything is
            // marshalled, and writes in the platform default charset.
            Writer out = new BufferedWriter (new FileWriter (file));
            try {
                Marshaller marshaller = new Marshaller (out);
                marshaller.marshal (obj);
            } finally {
                // Closing also flushes the buffered writer; if marshal throws first, the file may
                // be left partly written.
                out.close ();
            }
        } catch (Exception e) {
            throw new CastorException (e);
        }
    }

    public static void writeObject (String file, Object obj, String mappingFile) {
        // As in readObject, a mapping load failure is thrown before the target file is created or
        // truncated.
        Mapping mapping = loadMapping (mappingFile);
        writeObject (file, obj, mapping);
    }

    public static void writeObject (String file, Object obj, Mapping mapping) {
        try {
            Writer out = new BufferedWriter (new FileWriter (file));
            try {
                Marshaller marshaller = new Marshaller (out);
                // The mapping must be set before marshal is called, or the object is written
                // without it.
                marshaller.setMapping (mapping);
                marshaller.marshal (obj);
            } finally {
                out.close ();
            }
        } catch (Exception e) {
            throw new CastorException (e);
        }
    }

    // -------------------------------------------------------------------------
    // XML
    // -------------------------------------------------------------------------

    public static String toXml (Object obj) {
        // A null mapping makes the overload below skip setMapping, so the object is marshalled
        // without a mapping.
        return toXml (obj, null);
    }

    public static String toXml (Object obj, Mapping mapping) {
        try {
            // StringWriter keeps the whole document in memory and needs no closing.
            StringWriter out = new StringWriter ();
            Marshaller marshaller = new Marshaller (out);
            if (mapping != null) {
                marshaller.setMapping (mapping);
            }
            marshaller.marshal (obj);
            return out.toString ();
        } catch (Exception e) {
            throw new CastorException (e);
        }
    }

}

/*
 * Unmarshals an XML string into the given class, building a new JAXB context on each call.
 */
package com.beldavel.laucher;

import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

public class ParserJAXB {

	public static <T> T unmarshall(Class<T> classe, String xml) throws JAXBException {
		return classe.cast(JAXBContext.newInstance(classe).createUnmarshaller().unmarshal(new StringReader(xml)));
	}
}

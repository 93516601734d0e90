/*
 * JAXB-bound version string and path read from a root element named versao; fields are bound
 * directly, and there are no setters.
 */
package com.beldavel.laucher;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "versao")
@XmlAccessorType(XmlAccessType.FIELD)
public class OBJVersao implements Serializable {
	private String versao;
	private String caminho;

	public String getVersao() {
		return versao;
	}

	public String getCaminho() {
		return caminho;
	}
}

/*
 * Serializable holder of a single path string.
 */
package com.beldavel.laucher;

import java.io.Serializable;

public class OBJData implements Serializable {
	private String caminho;

	public String getCaminho() {
		return caminho;
	}

	public void setCaminho(String caminho) {
		this.caminho = caminho;
	}
}

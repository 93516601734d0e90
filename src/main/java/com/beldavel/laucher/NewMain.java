/*
 * Entry point; constructing Negocio runs the whole update-and-launch sequence.
 */
package com.beldavel.laucher;

public class NewMain {

    public static void main(String[] args) {
        Negocio negocio = new Negocio();
    }

}

/*
 * Pairs one language prefix with the page address used for it.
 */
package com.obdera.oruxmaps.modelo;

public class Url {
    public String lang;
    public String url;
}

/*
 * Empty interface: declares no methods, so it only serves as a type.
 */
package com.pribelio.starmagic.tool;

public interface Callback {
}

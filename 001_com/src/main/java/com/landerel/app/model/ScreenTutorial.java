/*
 * Tutorial entry: an image, an icon and a name, as strings.
 */
package com.landerel.app.model;

public class ScreenTutorial {
	public String image;
	public String icon;
	public String name;
}

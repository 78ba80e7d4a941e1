/*
 * Declares a package-private enum with four constants, one being NONE.
 */
package com.telledex.multiscreen.qimo;

enum MediaListHead
{
	NONE, QIMO_VIDEO, NET_VIDEO, PICTURE;
}

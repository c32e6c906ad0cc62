// Stand-in for the URCap API, which no registry serves: only what the plug-in and the PolyScope stand-in call.
package com.ur.urcap.api.ui.component;

import java.awt.image.BufferedImage;

public class ImgComponent extends BaseComponent {
	private BufferedImage image;

	public void setImage(BufferedImage image) {
		this.image = image;
	}

	@Override
	public String toString() {
		return super.toString() + " image=" + (image == null ? "none" : image.getWidth() + "x" + image.getHeight());
	}
}

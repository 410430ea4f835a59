// Stand-in for the aggregator framework's JuHePayInfo: the order a game asks to pay. The framework
// fills it from the game; the plug-in reads it.
package com.gartavia.utils;

public class JuHePayInfo {
	private final String juHeOrderId;
	private final String productName;
	private final String productId;
	private final String productPrice;

	public JuHePayInfo(String juHeOrderId, String productName, String productId, String productPrice) {
		this.juHeOrderId = juHeOrderId;
		this.productName = productName;
		this.productId = productId;
		this.productPrice = productPrice;
	}

	public String getJuHeOrderId() {
		return juHeOrderId;
	}

	public String getProductName() {
		return productName;
	}

	public String getProductId() {
		return productId;
	}

	public String getProductPrice() {
		return productPrice;
	}
}

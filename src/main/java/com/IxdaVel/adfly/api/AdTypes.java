package com.IxdaVel.adfly.api;

/**
 * The ad types adf.ly shows before a short link; each carries the text the API takes.
 */
public enum AdTypes {
	INT("int"), BANNER("banner");

	private final String value;

	private AdTypes(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The constant whose text matches name, ignoring case, or else def.
	 */
	public static AdTypes getEnum(String name, AdTypes def) {
		for (AdTypes type : values()) {
			if (type.value.equalsIgnoreCase(name))
				return type;
		}
		return def;
	}
}

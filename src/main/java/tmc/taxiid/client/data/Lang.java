package tmc.taxiid.client.data;

import java.io.Serializable;

/**
 * A language of the language files: its short code (e.g. "nl") and the name shown for it.
 */
public class Lang implements Serializable {

	private static final long serialVersionUID = 1L;

	public String code;
	public String description;

	public Lang() {
	}

	public Lang(String code, String description) {
		this.code = code;
		this.description = description;
	}
}

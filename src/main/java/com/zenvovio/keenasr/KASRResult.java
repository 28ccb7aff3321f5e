package com.zenvovio.keenasr;

/**
 * This class represents the result of spotting a phrase in audio.
 * <p>
 */
public class KASRResult {

	// private fields
	
	// public callers will only have read access to all of those
	
	// KASRResult is opaque to public callers, only used for 
	// reading data
	
	// list of words that make up the result
	private KASRWord words[];
	
	// entire text for the result (words)
	private String text;

	// clean text, without markup
	private String cleanText;
	
	// overall confidence score for the whole result
	private float confidence;
	
	// JSON-formatted string containing ASR meta and results
	private String json;
	
	/**
	 * The words array can be supplied here or later through setWords.
	 */
	protected KASRResult(KASRWord words[], String text, String cleanText, float confidence, String json) {
		this.words = words;
		
		this.text = text;
		
		this.cleanText = cleanText;

		this.confidence = confidence;

        this.json = json;
	}
	
	protected KASRResult() {
	}

	/**
	 * words stays null until setWords is called, and isEmpty and toString both read words.length.
	 */
	protected KASRResult(String text, String cleanText, float confidence, String json) {
		// words array is set later on via setWords
		
		this.text = text;
		
		this.cleanText = cleanText;
		
		this.confidence = confidence;

        this.json = json;
	}

	protected void setWords(KASRWord words[]) {
		this.words = words;
	}

	// getters for all internal data of KASRResult

	/**
	 * Get the text representation of the recognition result.
	 *  
	 * @return {@link String} the text
	 */
	public final String getText() {
		return text;
	}

	/**
	 * Get a "clean" (without tags) text representation of the recognition result.
	 *  
	 * @return {@link String} the "clean" text 
	 */
	public final String getCleanText() {
		return cleanText;
	}

	/**
	 * Get an overall confidence score for the whole phrase.
	 * <p>
	 * @return float an overall confidence score for the whole phrase
	 */
	public float getConfidence() {
		return confidence;
	}

	/**
	 * Get the list of words that compose the phrase.
	 * <p>
	 * @return {@link KASRWord} array, one word of at a time
	 */
	public KASRWord[] getWords() {
		return words;
	}

	/**
	 * Empty recognition result.
	 * <p>
	 * @return boolean, true if empty KASRResult, false if non-empty KASRResult
	 */
	public boolean isEmpty() {
		// A result is empty when it has no words or its clean text is null or empty. Markup in
		// text is not considered.
		if (words.length == 0) {
			return true;
		}
		if (cleanText == null) {
			return true;
		}
		if (cleanText.length() == 0) {
			return true;
		}

		return false;
	}

	/**
	 * String representation of a KASRResult
	 * <p>
	 * @return {@link String}, string description of KASRResult
	 */
	public String toString() {
		// without words, only the text is returned

		if (this.words.length == 0 && text.length() > 0) {
			// This branch is taken only when there are no words and the text is non-empty.
			return text;
		}

		// For example, a confidence of 0.9 with words a and b gives "overall conf: 0.9. Num words:
		// 2 WORDS: [a][b]   ". Each bracket holds KASRWord.toString.
		String str = "";
		str += "overall conf: " + confidence + ". ";
		
		// append number of words that make up the recognition result
		str += "Num words: " + this.words.length + " ";
		str += "WORDS: ";

		for (int i=0; i<this.words.length; i++) {
			str += "[" + words[i] + "]";
		}
		str += "   ";

		return str;
	}
	
	/**
     * Returns KASRResult in JSON format.
     *  
     * @return {@link String} the results in JSON format
     */
	public String toJSON() {
		return json;
	}

    // always returns the empty string
	public String getASRBundleName() {
		return "";
	}

    // always returns the empty string
	public String getDecodingGraphName() {
		return "";
	}

} // KASRResult

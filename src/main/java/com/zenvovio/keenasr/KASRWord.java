package com.zenvovio.keenasr;

/**
 * The KASRWord class represents the alignment information for a word in a phrase.
 * <p>
 */
public class KASRWord {

	private String text;
	private boolean tag;
	private KASRPhone phones[];
	private float startTime;
	private float duration;
	private float confidence;

	protected KASRWord(String text, float confidence, float startTime, float duration) {
		this.text = text;
		this.startTime = startTime;
		this.duration = duration;
		this.confidence = confidence;
	}
	
	/**
	 * Phones are supplied after construction. toString walks phones, so setPhones must be called
	 * first.
	 */
	protected void setPhones(KASRPhone phones[]) {
		this.phones = phones;
	}

	public String getText() {
		return this.text;
	}
	
	public float getStartTime() {
		return this.startTime;
	}

	public float getDuration() {
		return this.duration;
	}

	public float getConfidence() {
		return this.confidence;
	}

	public boolean isTag() {
		return this.tag;
	}

	/**
	 * String representation of a KASRWord.
	 * <p>
	 * @return String containing the text, timing, confidence and phones of the KASRWord.
	 */
	public String toString() {
				
		StringBuilder s = new StringBuilder(text);
		
		// For example: "hi s:0.5, dur:0.3, conf:0.9, tag:false PHONES: ", followed by each phone
		// and "; ".
		s.append(" s:" + startTime + ", dur:" + duration + ", conf:" + confidence + ", tag:" + tag + " PHONES: ");
		for (int i=0; i<phones.length; i++) {
			s.append(phones[i] + "; ");
		}
		
		return s.toString();
	}
	
}

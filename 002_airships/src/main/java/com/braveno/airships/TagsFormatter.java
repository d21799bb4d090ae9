package com.braveno.airships;

public strictfp class TagsFormatter implements TextField.Formatter {
	public String baseTag;

	public TagsFormatter(String baseTag) {
		this.baseTag = baseTag;
	}
	
	@Override
	public String format(String t) {
		// Splits the raw text on commas and passes the pieces to AGame.normalizeTags before any
		// display markup is added.
		String[] tags = AGame.normalizeTags(t.split(","));
		StringBuilder s = new StringBuilder();
		s.append(MyDraw.SELECTED_C).append(baseTag);
		for (String tag : tags) {
			s.append("[GREY], []").append(tag);
		}
		// A trailing comma or an empty tag list adds a grey separator after the last shown tag.
		if (t.trim().endsWith(",") || tags.length == 0) {
			s.append("[GREY], ");
		} else if (t.endsWith(" ")) {
			s.append(" ");
		}
		s.append("[]");
		return s.toString();
	}
}

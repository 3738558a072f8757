/*
 * Turns a fixed-width input stream into a pull sequence of events, driven by hasNext and next and
 * split up by a FixedSpecification that must be set before either call. next reads one line at a
 * time, asks the specification which record type the line is, and queues a FIELD event for each
 * field of that record that fits in the line. The queued events are then handed out one per call,
 * with a NEWLINE event after the last. Once hasNext finds no bytes available, it switches the
 * shared curEvent to ENDDATA, which next then returns, and the following hasNext returns false.
 */
package com.fenvenex.utilities.parser.fixed.impl;

import com.fenvenex.utilities.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

public class FixedParser {
	public static final int STARTDATA_EVENT = 0;
	public static final int ENDDATA_EVENT = 1;
	public static final int FIELD_EVENT = 2;
	public static final int NEWLINE_EVENT = 3;

	private InputStream inputStream;
	private boolean trimFields;
	private int curCol = 1;
	private FixedSpecification specification = null;
	
	/**
	 * Tracks stream state between hasNext and next: STARTDATA until input runs out, then ENDDATA.
	 */
	Event curEvent = null;

	public FixedParser(InputStream ins, boolean trimFields) {
		this.inputStream = ins;
		this.trimFields = trimFields;
		curEvent = new Event(STARTDATA_EVENT);

	}
	
	public void setSpecification(FixedSpecification fSpec) {
		specification = fSpec;
	}

	public boolean hasNext() {
		if (specification == null) {
			throw new RuntimeException("No Specification provided.");
		}
		// Pending queued or override events count as more data even when the stream has nothing
		// left to read.
		if (this.eventList.size() > 0 || overrideNext != null) {
			return true;
		}
		try {
			if (inputStream.available() > 0) {
				return true;
			} else {
				if (curEvent.eventType == ENDDATA_EVENT) {
					return false;
				} else {
					curEvent = new Event(ENDDATA_EVENT);
					return true;
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * overrideNext holds the one NEWLINE that must follow a line's last field; buffer holds the
	 * current line and is null once that line is split; eventList holds the line's pending FIELD
	 * events.
	 */
	private Event overrideNext = null;
	private String buffer = null;
	private ArrayList<Event> eventList = new ArrayList<Event>();	
	
	/**
	 * Reads one line into the buffer, dropping form feeds.
	 */
	private void loadBuffer() throws IOException {
		int character;
		
		character = inputStream.read();
		this.buffer = "";
		// Stops at '\n' or at end of stream, so the newline never enters the buffer, though a '\r'
		// before it would stay; each byte is decoded alone as US-ASCII.
		while (character >= 0) {
			if (character != '\n') {
				if (character != '\f') {
					byte cct[] = { (byte) character };
					this.buffer += new String(cct, StandardCharsets.US_ASCII);
				}
				character = inputStream.read();
			} else {
				break;
			}
		}
		this.eventList = new ArrayList<Event>();
	}

	private boolean isFirst = true;

	public Event next() {
		if (specification == null) {
			throw new RuntimeException("No Specification provided.");
		}
		try {
			
			// If there's a queued override event, use it
			if (overrideNext != null) {
				Event returnEvent = overrideNext.duplicate();
				overrideNext = null;
				return returnEvent;
			}
			
			// If only one event remains in the queue, return it and queue a
			// NEWLINE to follow it
			if (this.eventList.size() == 1) {
				this.isFirst = false;
				this.overrideNext = new Event(NEWLINE_EVENT);
				return this.eventList.remove(0);
			}
			
			// If there's a queue, use it
			if (eventList.size() > 0) {
				return this.eventList.remove(0);
			}

			if (curEvent.eventType == ENDDATA_EVENT) {
				return curEvent.duplicate();
			}

			if (buffer == null) {
				loadBuffer();
			}
			
			FixedSpecification.Record curRecord = specification.getRecordType(this.buffer);
			Event newEvent;
			Iterator<String> fields = curRecord.getFields().keySet().iterator();
			while (fields.hasNext()) {
				String fieldName = fields.next();
				FixedSpecification.Field fieldSpec = curRecord.getField(fieldName);
				// A field is emitted only if the whole slice fits. Start is a 0-based offset: with
				// start 2 and length 3 the line needs at least 5 characters, and a 4-character
				// line yields no event for that field.
				if (this.buffer.length() >= fieldSpec.getStart() + fieldSpec.getLength()) {
					String value = this.buffer.substring(fieldSpec.getStart(), fieldSpec.getStart() + fieldSpec.getLength());
					if (trimFields) {
						value = value.trim();
					}
					newEvent = new Event(FIELD_EVENT, fieldName, value);
					eventList.add(newEvent);
				}
			}

			this.buffer = null;
			// A line with no fitting fields, including an empty line, still yields one NEWLINE so
			// the row boundary is reported.
			if (eventList.isEmpty()) {
				return new Event(NEWLINE_EVENT);
			}
			// Recursing hands out the first queued event through the queue branches above.
			return next();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}


	private boolean isPrintable(int ch) {
		if ((ch >= (int) ' ') && (ch < 0x7E)) {
			return true;
		}
		return false;
	}
		
	 
	public class Event {
		private int eventType = STARTDATA_EVENT;
		private String fieldName = null;
		private String value = null;

		public Event(int eventType) {
			this.eventType = eventType;
		}

		public Event(int eventType, String fieldName, String value) {
			this.eventType = eventType;
			this.fieldName = fieldName;
			// With trimming on, values are trimmed here as well as in next, so duplicate keeps
			// them trimmed.
			if (trimFields && StringUtil.isValid(value)) {
				this.value = value.trim();
			} else {
				this.value = value;
			}
		}
		
		public Event duplicate() {
			return new Event(this.eventType, this.getFieldName(), this.getValue());
		}

		public int getEventType() {
			return eventType;
		}

		public String getFieldName() {
			return fieldName;
		}

		public String getValue() {
			return value;
		}

	}

}

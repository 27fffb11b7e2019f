/*
 * Contract for note storage keyed by wine ID: existence check, read, create, update and delete.
 */
package com.evnora.swirl.lib.data;

import com.evnora.swirl.lib.model.Note;

public interface NoteProvider {
	boolean noteExists(String pWineid);
	Note noteRead(String pWineid);
	void noteCreate(Note pNote);
	void noteUpdate(Note pNote);
	void noteDelete(String pWineid);
}

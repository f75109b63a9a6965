package com.al.bpgamedev.util;

/** Something that loads, telling how far it has come: 0 to 100. */
public interface ProgressSource {

	int getProgress();
}

/*
 * Stand-in for outside code that can't be had (the import wizard library), written from this
 * project's callers only.
 */
package iowizard.ui.importwizard;

import java.util.Map;

/**
 * Translates source values (keys) into target values during the import.
 */
public interface Dictionary<K, V> {

	String getID();

	String getTitle();

	Map<K, V> getMap();
}

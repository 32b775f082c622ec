/*
 * Plain unit tests, without Robolectric, of Criteria matching, equality and cloning, and of an
 * Action's targets and its copy. The album helper builds an Album with only the app id and owner
 * id set, which are the only fields these criteria read. Each test builds its own objects, so no
 * state is shared between them.
 */
package com.quarera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quarera.common.datamodel.Action;
import com.quarera.common.datamodel.Album;
import com.quarera.common.datamodel.User;
import com.quarera.common.enums.APP;
import com.quarera.common.tool.ToolCriteria;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

/** Queries and actions. */
public class CriteriaTest {

	private static Album album(APP app, String appId, String appOwnerId) {
		Album album = new Album();
		album.setAppId(app, appId);
		album.setAppOwnerId(appOwnerId);
		return album;
	}

	@Test
	public void toolCriteriaMatchesTheAlbumsOfOneOwnerInOneApp() {
		Criteria criteria = ToolCriteria.getPublicAlbums("42", APP.FACEBOOK, "owner1");
		assertTrue(criteria.isValid(album(APP.FACEBOOK, "a1", "owner1")));
		assertFalse(criteria.isValid(album(APP.FACEBOOK, "a2", "owner2")));
		assertFalse(criteria.isValid(album(APP.GOOGLE, "a3", "owner1")));
		// Criteria from getPublicAlbums report that they cannot be persisted.
		assertFalse(criteria.isPersistable());
		// A criteria with no conditions accepts any album of its class, even one whose owner is
		// null.
		assertTrue(new Criteria(Album.class).isValid(album(APP.GOOGLE, "a4", null)));
	}

	@Test
	public void comparisonOperatorsAreStrictAndSkipWhatCannotBeCompared() {
		Criteria greater = new Criteria(Album.class);
		greater.put(Album.FIELD.appOwnerId, Criteria.OPERATOR.GREATER, "m");
		assertTrue(greater.isValid(album(APP.GOOGLE, "a", "z")));
		// GREATER is strict, so an equal value fails.
		assertFalse(greater.isValid(album(APP.GOOGLE, "a", "m")));

		Criteria between = new Criteria(Album.class);
		between.put(Album.FIELD.appOwnerId, Criteria.OPERATOR.BETWEEN, Arrays.asList("b", "d"));
		assertTrue(between.isValid(album(APP.GOOGLE, "a", "c")));
		// BETWEEN excludes its upper bound "d"; "c" passes.
		assertFalse(between.isValid(album(APP.GOOGLE, "a", "d")));

		Criteria in = new Criteria(Album.class);
		in.put(Album.FIELD.appOwnerId, Criteria.OPERATOR.IN, Collections.emptyList());
		// An empty IN list is skipped rather than rejecting every album.
		assertTrue(in.isValid(album(APP.GOOGLE, "a", "x")));

		Criteria nullBound = new Criteria(Album.class);
		nullBound.put(Album.FIELD.appOwnerId, Criteria.OPERATOR.LESS, null);
		// A null bound cannot be compared, so that condition is ignored.
		assertTrue(nullBound.isValid(album(APP.GOOGLE, "a", "x")));
	}

	@Test
	public void criteriaAreEqualByContentAndCloneKeepsTheId() {
		Criteria a = ToolCriteria.getAllAlbums("42");
		Criteria b = ToolCriteria.getAllAlbums("42");
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		Criteria clone = (Criteria) a.clone();
		// The clone keeps the id and is equal to the original until it is changed.
		assertEquals(a.getId(), clone.getId());
		assertEquals(a, clone);
		clone.put(Album.FIELD.appOwnerId, "other");
		// a and b are equal and hash alike, so they make one set entry; after the put, the clone
		// makes a second entry.
		assertEquals(1, new HashSet<>(Arrays.asList(a, b)).size());
		assertEquals(2, new HashSet<>(Arrays.asList(a, clone)).size());
		assertFalse(a.equals(clone));
		try {
			// Building a Criteria for a class with no mapping throws IllegalArgumentException.
			new Criteria(String.class);
			throw new AssertionError("an unmapped class must be refused");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void actionListsItsTargetsAndItsCopyDropsTheId() {
		Action action = new Action(Action.TYPE.ADD, "Europe/Paris", User.class, User.FIELD.timezoneOffset, "7");
		action.add(Album.class, Album.FIELD.appOwnerId, "9");
		action.setId("12");
		// There are two targets, User and then Album, at indexes 0 and 1.
		assertEquals(2, action.size());
		assertEquals(User.FIELD.timezoneOffset, action.getField(0));
		assertEquals("9", action.getClassId(Album.class));
		// Index 2 is past the end, so getField returns null instead of throwing.
		assertNull(action.getField(2));
		Action copy = action.clone();
		assertEquals(2, copy.size());
		// The copy keeps both targets but drops the id set on the original.
		assertNull(copy.getId());
	}
}

/*
 * Maps each registered model class to its nested FIELD enum and the type of its id. Callers can go
 * from a Class object to its JCLASS, and from a field name string to the matching FIELD constant.
 * A static block builds the reverse index from Java class to constant once during class
 * initialization. After that the index is only read.
 */
package com.quarera.common.enums;

import com.quarera.common.datamodel.Album;
import com.quarera.common.datamodel.Comment;
import com.quarera.common.datamodel.Photo;
import com.quarera.common.datamodel.PrintOrderMulti;
import com.quarera.common.datamodel.SimpleUser;
import com.quarera.common.datamodel.User;
import com.quarera.common.datamodel.UserAccount;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of model classes with their field enum and id type
 */
public enum JCLASS {
	User(User.class, User.FIELD.class, Long.class),
	Album(Album.class, Album.FIELD.class, Long.class),
	SimpleUser(SimpleUser.class, SimpleUser.FIELD.class, String.class),
	Photo(Photo.class, Photo.FIELD.class, Long.class),
	Comment(Comment.class, Comment.FIELD.class, Long.class),
	UserAccount(UserAccount.class, UserAccount.FIELD.class, String.class),
	PrintOrderMulti(PrintOrderMulti.class, PrintOrderMulti.FIELD.class, String.class);
	
	/**
	 * Lookups match the exact Class key, so a subclass of a registered model is not found and
	 * valueOf throws for it.
	 */
	static Map<Class<?>, JCLASS> classMap = new HashMap<Class<?>, JCLASS>();
	static {
		for (JCLASS jclass: JCLASS.values()) {
			classMap.put(jclass.javaClass, jclass);
		}
	}

	private final Class javaClass;
	private final Class enumType;
	private final Class idClass;
	
	private JCLASS(Class javaClass, Class enumType, Class idType) {
		this.javaClass = javaClass;
		this.enumType = enumType;
		this.idClass = idType;
	}
	
	/**
	 * Names are case-sensitive. A name that matches no FIELD constant throws
	 * IllegalArgumentException, and a null name throws NullPointerException.
	 */
	public Enum fieldValueOf(String value) {
		return Enum.valueOf(getEnumType(), value);
	}
	
	public Class getEnumType() {
		return enumType;
	}

	public Class getJavaClass() {
		return javaClass;
	}

	public static JCLASS valueOf(Class<?> clazz) {
		JCLASS result = classMap.get(clazz);
		if (result == null) {
			throw new IllegalArgumentException(clazz + " is not mapped yet");
		}
		return result;
	}

	public Class getIdClass() {
		return idClass;
	}
}

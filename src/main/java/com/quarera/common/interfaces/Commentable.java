/*
 * An AppModel that reports whether it has comments and whether it has likes.
 */
package com.quarera.common.interfaces;

public interface Commentable extends AppModel {

	boolean hasComments();

	boolean hasLikes();

}

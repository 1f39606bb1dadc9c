/*
 * Stand-in for the support library's GestureDetectorCompat, which no registry serves. The game only
 * declares a field of this type, so the class has no members.
 */
package android.support.v4.view;

/**
 * No constructor or onTouchEvent, unlike the support class.
 */
public class GestureDetectorCompat {
}

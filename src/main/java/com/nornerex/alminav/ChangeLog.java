package com.nornerex.alminav;

/**
 * Declares no fields or methods, so it holds no state or behavior.
 */
public class ChangeLog {
}

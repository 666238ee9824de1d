package com.kohler.visual;

/**
 * STAND-IN for the maker's UI controls: the states a TriStateLabel shows.
 */
public enum TriStateLabelState {
    NOT_SET,
    SUCCESS,
    FAIL
}

/*
 * Maps a value of source type S to a target type C.
 */
package com.obvevik.changeapp.converter;

public interface IModelConverter<S, C> {
    C convert(S fromData);
}

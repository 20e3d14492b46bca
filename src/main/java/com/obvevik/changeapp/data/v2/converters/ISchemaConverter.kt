/*
 * Single-method contract that turns one input shape into one output shape.
 */
package com.obvevik.changeapp.data.v2.converters

interface ISchemaConverter<IN, OUT> {
    fun convert(v: IN): OUT
}

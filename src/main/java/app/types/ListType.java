/*
 * Names the two kinds of numbered lists a picker can show.
 */
package app.types;

/**
 * The kind of numbers a picker lists: the mishnayot of a perek or the prakim of a massechet.
 */
public enum ListType
{
    MISHNA_NUM,
    PEREK_NUM
}

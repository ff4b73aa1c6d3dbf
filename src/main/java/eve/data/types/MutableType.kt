/*
 * The kinds of item type a mutaplasmid can mutate: modules and drones.
 */
package eve.data.types

sealed interface MutableType

/*
 * What a new fit item starts as: the state of a newly fitted module, and the name of a module or
 * drone type made by a mutaplasmid.
 */
package ixlavik.fits

import eve.data.Attribute
import eve.data.EveData
import eve.data.Mutaplasmid
import eve.data.Mutation
import eve.data.types.DroneType
import eve.data.types.ModuleType
import ixlavik.fitting.items.Module

/**
 * The state a newly fitted module of [moduleType] gets: active when it can be activated, so that
 * its effect counts in the fit's figures at once, and online otherwise.
 */
@Suppress("UnusedReceiverParameter")
fun EveData.defaultState(moduleType: ModuleType): Module.State =
    if (moduleType.isActivable) Module.State.ACTIVE else Module.State.ONLINE

/**
 * This type mutated by [mutaplasmid] to the attribute values of [valueByAttribute], under the
 * default name of a mutated type.
 */
fun ModuleType.mutatedWithDefaultName(mutaplasmid: Mutaplasmid, valueByAttribute: Map<Attribute<*>, Double>) =
    mutated(Mutation(this, mutaplasmid, valueByAttribute), mutatedTypeName(name))

/**
 * This type mutated by [mutaplasmid] to the attribute values of [valueByAttribute], under the
 * default name of a mutated type.
 */
fun DroneType.mutatedWithDefaultName(mutaplasmid: Mutaplasmid, valueByAttribute: Map<Attribute<*>, Double>) =
    mutated(Mutation(this, mutaplasmid, valueByAttribute), mutatedTypeName(name))

private fun mutatedTypeName(baseTypeName: String) = "Mutated $baseTypeName"

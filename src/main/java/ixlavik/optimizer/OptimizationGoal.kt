/*
 * Defines the goals an optimizer can maximize: each pairs a name and a score computed from a fit
 * with an optional test for which module types are worth trying, two flags for extra inclusion
 * settings, an optional warning about unmet minimums and optional extra Compose controls. The
 * companion object offers ready-made EHP and resistance goals for a single layer or for the whole
 * fit. It also builds compound goals that mix two goals. Those compound goals use a weight that a
 * slider edits and the score reads, and they take minimum scores from the original fit that the
 * user can edit.
 */
package ixlavik.optimizer

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf

import compose.utils.localEnabled

import eve.data.DamageType
import eve.data.EveData
import eve.data.asHitPoints
import eve.data.toDecimalWithSignificantDigitsAtMost
import eve.data.types.ModuleType

import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

import ixlavik.fitting.Fit
import ixlavik.fitting.resistFactor
import ixlavik.ui.widgets.maxPrecisionFormatter
import ixlavik.utils.weightedAverage

/**
 * Acts as a ScoreFunction by running the score lambda, so every setting besides the score is extra
 * data for whoever builds the optimizer settings and UI.
 */
class OptimizationGoal(
    val name: String,
    val score: ( Fit ) -> Double,
    val moduleFilter: (context(EveData) ( ModuleType ) -> Boolean)? = null,   // returns true if we want the optimizer to consider this module type
    val activeModulesInclusionChoice: Boolean = false,                // true to include an "Include active modules" setting
    val reactiveHardenersInclusionChoice: Boolean = false,            // true to include an "Include reactive hardeners" setting
    val unmetMinimumsWarning: (( Fit ) -> String?)? = null,           // (when not null) A function of the finished fit that returns the reason string if the fit failed to meet the constraints, or else null to indicate no constraint failures
    val extraUi: ( @Composable ColumnScope.() -> Unit)? = null
) : ScoreFunction {

    override fun eval( fit: Fit ) = score( fit )
    /**
     * The name is the string form, so the shield and armor resistance goals, which share a name,
     * print the same.
     */
    override fun toString() = name

    companion object {

        /**
         * Each preset pairs a score with a module filter for the same quantity, and all of them
         * offer both the active-module and the reactive-hardener settings.
         */
        val TotalEhp = OptimizationGoal(
            name = "Total EHP",
            score = { it.defenses.ehp },
            moduleFilter = { canImproveEhp( it ) },
            activeModulesInclusionChoice = true,
            reactiveHardenersInclusionChoice = true
        )
        val ShieldEhp = OptimizationGoal(
            name = "Shield EHP",
            score = { it.defenses.shield.ehp },
            moduleFilter = { canImproveShieldEhp( it ) },
            activeModulesInclusionChoice = true,
            reactiveHardenersInclusionChoice = true
        )
        val ArmorEhp = OptimizationGoal(
            name = "Armor EHP",
            score = { it.defenses.armor.ehp },
            moduleFilter = { canImproveArmorEhp( it ) },
            activeModulesInclusionChoice = true,
            reactiveHardenersInclusionChoice = true
        )
        /**
         * Takes the smallest resist factor over all damage types, so this score rises only when
         * the weakest resistance of the layer improves.
         */
        val LowestShieldResistance = OptimizationGoal(
            "Lowest resistance",
            score = { fit ->
                 DamageType.entries.minOf { damageType ->
                    resistFactor( fit.defenses.shield.resonances[ damageType ].doubleValue )
                }
            },
            moduleFilter = { canImproveShieldResists( it ) },
            activeModulesInclusionChoice = true,
            reactiveHardenersInclusionChoice = true
        )
        val LowestArmorResistance = OptimizationGoal(
            "Lowest resistance",
            score = { fit ->
                DamageType.entries.minOf { damageType ->
                    resistFactor( fit.defenses.armor.resonances[ damageType ].doubleValue )
                }
            },
            moduleFilter = { canImproveArmorResists( it ) },
            activeModulesInclusionChoice = true,
            reactiveHardenersInclusionChoice = true
        )
        /**
         * Uses the layer's own resistFactor, so every damage type's resistance can add to the
         * score.
         */
        val ShieldResistanceFactor = OptimizationGoal(
            "Average resistance",
            score = { it.defenses.shield.resistFactor },
            moduleFilter = { canImproveShieldResists( it ) },
            activeModulesInclusionChoice = true,
            reactiveHardenersInclusionChoice = true
        )
        val ArmorResistanceFactor = OptimizationGoal(
            "Average resistance",
            score = { it.defenses.armor.resistFactor },
            moduleFilter = { canImproveArmorResists( it ) },
            activeModulesInclusionChoice = true,
            reactiveHardenersInclusionChoice = true
        )

        /**
         * Builds the name from the two flags; for example, useShieldEhp false and
         * useLowestResistance true give "Total EHP & lowest resistance".
         */
        fun ehpAndShieldResistance( originalFit: Fit, useLowestResistance: Boolean, useShieldEhp: Boolean ) : OptimizationGoal =
            ehpAndResistance(
                originalFit,
                name = "${ if ( useShieldEhp ) "Shield EHP" else "Total EHP" } & ${ if ( useLowestResistance) "lowest" else "average" } resistance",
                resistanceGoal = if ( useLowestResistance ) LowestShieldResistance else ShieldResistanceFactor,
                ehpGoal = if ( useShieldEhp ) ShieldEhp else TotalEhp
            )
        fun ehpAndArmorResistance( originalFit: Fit, useLowestResistance: Boolean, useArmorEhp: Boolean ) : OptimizationGoal =
            ehpAndResistance(
                originalFit,
                name = "${ if ( useArmorEhp ) "Armor EHP" else "Total EHP" } & ${ if ( useLowestResistance) "lowest" else "average" } resistance",
                resistanceGoal = if ( useLowestResistance ) LowestArmorResistance else ArmorResistanceFactor,
                ehpGoal = if ( useArmorEhp) ArmorEhp else TotalEhp
            )

        /**
         * The default minimums are the original fit's scores rounded down, EHP to a whole number
         * (12345.7 becomes 12345) and resistance factor to two decimals (1.678 becomes 1.67), so
         * the original fit meets both minimums at the start.
         */
        private fun ehpAndResistance( originalFit: Fit, name: String, resistanceGoal: OptimizationGoal, ehpGoal: OptimizationGoal ) : OptimizationGoal =
            dualOptimizationGoal(
                originalFit,
                name,
                goal1 = ehpGoal,
                goal1Label = "EHP",
                goal1Minimum = GoalMinimum(
                    "${ ehpGoal.name } at least",
                    "",
                    floor( ehpGoal.score( originalFit ) ),
                    maxPrecisionFormatter( 0 ),
                    { it > 0.0 },
                    { it }
                ),
                goal2 = resistanceGoal,
                goal2Label = "Resistance",
                goal2Minimum = GoalMinimum(
                    "${ resistanceGoal.name } factor at least",
                    "x",
                    (floor( resistanceGoal.score( originalFit ) * 100.0 ) / 100.0),
                    maxPrecisionFormatter( 2 ),
                    { it > 0.0 },
                    { it }
                ),
                balanceText = { ratio ->
                    when {
                        // The ratio from the slider is goal2Scale * w / (goal1Scale * (1 - w)), so
                        // it is infinite at w = 1 and zero at w = 0, and these two ends get fixed
                        // text.
                        ratio.isInfinite() -> "EHP only"
                        ratio == 0.0 -> "Resistance only"
                        else -> {
                            // show the balance as the resistance factor equivalent to the power of ten just below the original fit's EHP
                            val digits = log10( ehpGoal.score( originalFit ) ).toInt()
                            // For example, an original EHP of 45,000 gives log10 of about 4.65, so
                            // digits is 4 and baseEhp is 10,000; with scales 45,000 and 1.5 at w =
                            // 0.5, the ratio is 1.5/45,000 and the text reads 10,000 HP as about
                            // 0.33 of resistance factor.
                            val baseEhp = 10.0.pow( digits )
                            "${
                                baseEhp.asHitPoints()
                            } = ${ 
                                ( baseEhp * ratio ).toDecimalWithSignificantDigitsAtMost( 2 )
                            } of resistance factor"
                        }
                    }
                }
            )

        /**
         * Combines two goals into one whose score reads the current weight and the current
         * minimums each time it runs, so slider and minimum edits change later evaluations without
         * rebuilding the goal.
         */
        fun dualOptimizationGoal(
            originalFit: Fit,
            name: String,
            goal1: OptimizationGoal,
            goal1Label: String,
            goal1Minimum: GoalMinimum,
            goal2: OptimizationGoal,
            goal2Label: String,
            goal2Minimum: GoalMinimum,
            balanceText: ( Double ) -> String,
            defaultWeight: Double = 0.5
        ) : OptimizationGoal {

            val goal1Scale = goal1.score( originalFit )   // divide the scores by their original fit scores, to arrive at a scheme where the initial fit has
            val goal2Scale = goal2.score( originalFit )   //    two normalized scores of ( 1.0, 1.0 ).  This way an amount of resistance factor should be equivalent to a proportional amount of ehp

            // The slider in extraUi and the score lambda capture this one state object, which is
            // how a UI change reaches the scoring.
            val weight = mutableStateOf( defaultWeight )

            // Each score is multiplied by the other goal's original score, so both terms equal
            // goal1Scale * goal2Scale times that goal's normalized score; for the original fit the
            // two terms are equal, and the weight is the only thing that tips the balance.
            fun balancedScore( goal1Score: Double, goal2Score: Double ) = weightedAverage(
                goal1Score * goal2Scale,
                goal2Score * goal1Scale,
                weight.value
            )

            // When both minimums are met, the score is the plain balanced score. Otherwise it is
            // the product of the two achieved fractions times the balanced score of the minimums;
            // for example, 8,000 EHP against a 10,000 minimum with resistance met gives 0.8 times
            // that value. A fit that misses its minimums can therefore still rank by how close it
            // comes.
            val score = { fit: Fit ->
                val score1 = goal1.score( fit )
                val score2 = goal2.score( fit )
                val minScore1 = goal1Minimum.minScore
                val minScore2 = goal2Minimum.minScore
                val score1fractionOfMinimum = fractionOfMinimum( score1, minScore1 )
                val score2fractionOfMinimum = fractionOfMinimum( score2, minScore2 )

                val fractionOfMinimumAchieved = score1fractionOfMinimum * score2fractionOfMinimum
                when {
                    fractionOfMinimumAchieved >= 1.0 -> balancedScore( score1, score2 )
                        // ( scale the balanced score of the minimums by the fraction of the minimums achieved )
                    else -> fractionOfMinimumAchieved * balancedScore(
                        minScore1 ?: 0.0,
                        minScore2 ?: 0.0
                    ).coerceAtLeast( goal1Scale * goal2Scale * 1e-06 )   // never 0, so that the fraction of the minimums achieved still has an effect
                }
            }
            // If either goal has no filter, the other goal's filter is used alone; if both have
            // one, a module type passes when either filter accepts it.
            val filter1 = goal1.moduleFilter
            val filter2 = goal2.moduleFilter
            val moduleFilter: (context(EveData) ( ModuleType ) -> Boolean)? = when {
                filter1 == null -> filter2
                filter2 == null -> filter1
                // run gives the lambda its type: Kotlin 2.3's compiler loses the context parameter of a lambda standing as a when branch
                else -> run<context(EveData) ( ModuleType ) -> Boolean> { { moduleType -> filter1( moduleType ) || filter2( moduleType ) } }
            }
            // A setting is offered when either of the two goals offers it.
            val activeModulesInclusionChoice = goal1.activeModulesInclusionChoice || goal2.activeModulesInclusionChoice
            val reactiveHardenersInclusionChoice = goal1.reactiveHardenersInclusionChoice || goal2.reactiveHardenersInclusionChoice
            // Checks both minimums against the finished fit, but the message lists only minimums
            // whose enabled state is true, joined with "and", and null means both were met.
            val unmetMinimumsWarning = { fit: Fit ->
                val goalsAndMinimums = listOf( goal1 to goal1Minimum, goal2 to goal2Minimum )
                val anyUnmet = goalsAndMinimums.any { ( goal, goalMinimum ) ->
                    fractionOfMinimum( goal.score( fit ), goalMinimum.minScore ) < 1.0
                }
                if ( anyUnmet ) {
                    "No fit was found with ${ goalsAndMinimums.filter { it.second.enabled.value }.joinToString(" and ") { it.second.description } }"
                } else
                    null
            }
            // The slider's label is the balance text for the current ratio, which is recomputed on
            // each recomposition while the weight changes; the two editors below it change the
            // same GoalMinimum objects that the score reads.
            val extraUi: @Composable ColumnScope.() -> Unit = {

                BiWeightSlider(
                    weight,
                    defaultWeight,
                    goal1Label,
                    goal2Label,
                    balanceText( goal2Scale * weight.value / ( goal1Scale * ( 1 - weight.value ) ) ),
                    localEnabled.current
                )

                GoalMinimumEditor( goal1Minimum )
                GoalMinimumEditor( goal2Minimum )
            }

            // The arguments are positional and follow the constructor's parameter order, so
            // reordering the constructor's parameters would silently mismatch them.
            return OptimizationGoal(
                name,
                score,
                moduleFilter,
                activeModulesInclusionChoice,
                reactiveHardenersInclusionChoice,
                unmetMinimumsWarning,
                extraUi
            )
        }

        /**
         * A null minimum or a met minimum counts as fully achieved; otherwise the result is score
         * divided by the minimum, clamped at 0 so negative scores give 0, and a score of 3 against
         * a minimum of 4 gives 0.75.
         */
        private fun fractionOfMinimum( score: Double, minScore: Double? ) : Double {
            return if ( minScore == null || score >= minScore ) 1.0 else ( score / minScore ).coerceAtLeast( 0.0 )
        }
    }
}

/*
 * Tests the fitting engine's figures through FittingEngine and TempFittingScope: the warm-up
 * Caracal worked out by hand from the game data, then each rule the figures rest on.
 */
package ixlavik.fitting

import eve.data.DamageType
import eve.data.ModuleSlotType
import eve.data.TestEveData
import eve.data.types.SubsystemType
import eve.data.types.TacticalModeType
import ixlavik.fits.TempFittingScope
import ixlavik.fitting.items.Module
import java.time.Duration
import kotlin.math.exp
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively

/**
 * The worked figures take the skills at the levels named beside them; a test that wants other
 * levels sets its own skill set. Every test builds its fits on this one engine.
 */
class FittingEngineTest {

    private val eveData = TestEveData
    private val engine = FittingEngine(eveData)

    /**
     * Creates the ship and runs the block on it in a single modify call. runBlocking lets the
     * plain tests call the suspending modify.
     */
    private fun newFit(shipName: String = "Caracal", block: FittingEngine.ModificationScope.(Fit) -> Unit = {}) = runBlocking {
        engine.modify { newFit(eveData.shipType(shipName)).also { block(it) } }
    }

    /**
     * Returns the block's value, as with the skill set made in one test.
     */
    private fun <T> modify(block: FittingEngine.ModificationScope.() -> T) = runBlocking { engine.modify(block = block) }

    /**
     * Fits the named module at that slot index of its rack and sets its state, ONLINE unless
     * another is given.
     */
    private fun FittingEngine.ModificationScope.fit(fit: Fit, name: String, slot: Int, state: Module.State = Module.State.ONLINE) =
        fit.fitModule(eveData.moduleType(name), slot).also { it.setState(state) }

    @Test
    fun `the warm-up Caracal gives the figures worked out from the data`() {
        val fit = newFit {
            fit(it, "Small Energy Neutralizer I", 0, Module.State.ACTIVE)
            fit(it, "Small Capacitor Booster I", 0, Module.State.ACTIVE).setCharge(eveData.chargeType("Cap Booster 100"))
            fit(it, "Damage Control I", 0)
        }
        // Neutralizer 10 + capacitor booster 15 + damage control 25 CPU, of 430 raised 25% by CPU Management V
        assertEquals(50.0, fit.fitting.cpu.used)
        assertEquals(537.5, fit.fitting.cpu.total)
        // The power used is summed over the three modules.
        assertEquals(8.0 + 5.0 + 1.0, fit.fitting.power.used)
        // 1400 hull hitpoints raised 25% by Mechanics V, resonance 0.67 times the damage control's 0.7
        assertEquals(1750 / (0.67 * 0.7), fit.defenses.structure.ehp, 1e-6)
        // Shield resonances 1, 0.8, 0.6, 0.5 times the damage control's 0.925, under uniform damage
        assertEquals(2125 / (0.725 * 0.925), fit.defenses.shield.ehp, 1e-6)
        assertEquals(1562.5, fit.capacitor.capacity.value)
        // Stable even with the neutralizer active, with the booster loaded.
        assertIs<CapacitorStability.Stable>(fit.capacitor.stability)
    }

    @Test
    fun `multiplying modules on a non-stacking attribute are penalized, strongest first`() {
        val fit = newFit {
            fit(it, "Ballistic Control System I", 0)
            fit(it, "Ballistic Control System I", 1)
        }
        // The second 7% bonus counts at e^-(1/2.67)^2
        val expected = 1.07 * (1 + 0.07 * exp(-(1 / 2.67) * (1 / 2.67)))
        // Under the stacking penalty the second module counts at e^-(1/2.67)^2 ≈ 0.869 of its
        // bonus. That gives 1.07 × (1 + 0.07 × 0.869) ≈ 1.07 × 1.0608 ≈ 1.1351.
        assertEquals(expected, fit.character.missileDamageMultiplier.value, 1e-9)
    }

    @Test
    fun `module effects follow the module's state`() {
        val fit = newFit { fit(it, "10MN Afterburner I", 0, Module.State.ONLINE); fit(it, "Damage Control I", 0, Module.State.OFFLINE) }
        val baseVelocity = fit.propulsion.maxVelocity
        // The afterburner is only online, so the speed is 230 raised 25%. The offline damage
        // control leaves the hull's EM resonance at 0.67.
        assertEquals(230 * 1.25, baseVelocity, 1e-9)
        assertEquals(0.67, fit.defenses.structure.resonances[DamageType.EM].value, 1e-9)
        val afterburner = fit.modules.inSlot(ModuleSlotType.MEDIUM, 0)!!
        // The offline damage control uses no CPU, so all the CPU used is the afterburner's.
        assertEquals(afterburner.cpuNeed!!.value, fit.fitting.cpu.used)

        // Activating the afterburner more than doubles the speed, and overloading it raises the
        // speed further.
        modify { afterburner.setState(Module.State.ACTIVE) }
        assertTrue(fit.propulsion.maxVelocity > 2 * baseVelocity)
        val activeVelocity = fit.propulsion.maxVelocity
        modify { afterburner.setState(Module.State.OVERLOADED) }
        assertTrue(fit.propulsion.maxVelocity > activeVelocity)
    }

    @Test
    fun `launchers deal damage only with a charge loaded and active`() {
        val fit = newFit { fit(it, "Heavy Missile Launcher I", 0, Module.State.ACTIVE) }
        val launcher = fit.modules.all.single()
        // An active launcher with no charge deals nothing.
        assertEquals(0.0, fit.firepower.totalDps)
        modify { launcher.setCharge(eveData.chargeType("Scourge Heavy Missile")) }
        // The duration is divided by 1000, giving the seconds per cycle.
        val rateOfFire = launcher.activationDuration!!.value / 1000
        val damage = launcher.loadedCharge!!.damagePropertyByType.getValue(DamageType.KINETIC).value
        assertEquals(149 * 1.1 * 1.25, damage, 1e-9)  // Warhead Upgrades V, Heavy Missiles V
        // The DPS is the kinetic damage of one missile times the character's missile damage
        // multiplier, divided by the cycle seconds.
        assertEquals(damage * fit.character.missileDamageMultiplier.value / rateOfFire, fit.firepower.totalDps, 1e-9)
        // Set back to online, the launcher keeps its charge but adds no damage.
        modify { launcher.setState(Module.State.ONLINE) }
        assertEquals(0.0, fit.firepower.totalDps)
    }

    @Test
    fun `skill bonuses the data names only by effect and a mode's bonus reach the missiles, launchers and drones`() {
        val jackdaw = eveData.shipType("Jackdaw")
        val fit = newFit("Jackdaw") { fit ->
            fit.setTacticalMode(jackdaw.tacticalModes[0])
            // Five launchers in slots 0 to 4, each active and loaded.
            repeat(5) { fit(fit, "Light Missile Launcher II", it, Module.State.ACTIVE).setCharge(eveData.chargeType("Scourge Light Missile")) }
        }
        // Warhead Upgrades, Light Missiles and the role bonus on 83 kinetic; the launcher skills, the specialization and the hull on 12.8 s
        val dps = 5 * 83 * 1.1 * 1.25 * 1.33 / (12.8 * 0.9 * 0.85 * 0.9 * 0.85)
        // The damage side gives 83 × 1.1 × 1.25 × 1.33 ≈ 151.8 a missile. The cycle side gives
        // 12.8 × 0.9 × 0.85 × 0.9 × 0.85 ≈ 7.49 s. Five launchers then give about 101.3 DPS.
        assertEquals(dps, fit.firepower.totalDps, 1e-6)
        modify { fit.setTacticalMode(jackdaw.tacticalModes.single { it.kind == TacticalModeType.Kind.SHARPSHOOTER }) }
        // The sharpshooter mode makes the DPS 1/0.75 times as much, about 135.1.
        assertEquals(dps / 0.75, fit.firepower.totalDps, 1e-6)
        val droneFit = newFit { it.addDroneGroup(eveData.droneType("Hobgoblin I"), 2).setActive(true) }
        // Each drone does 20 × 1.6 × 1.5 × 1.25 = 60 damage a 4-second cycle. Two drones give 30
        // DPS.
        assertEquals(2 * 20 * 1.6 * 1.5 * 1.25 / 4, droneFit.firepower.totalDps, 1e-6)  // Drone Interfacing, Light Drone Operation
    }

    @Test
    fun `skill levels scale the bonuses of their skills`() {
        // The block gives level 0 for every skill, so no skill bonus applies.
        val untrained = modify { newSkillSet { 0 } }
        val fit = newFit { it.setSkillSet(untrained) }
        // With no skills the Caracal's shield HP is 1700.
        assertEquals(1700.0, fit.defenses.shield.hp.value)
        // Changing the levels of a skill set already in use changes the fit that uses it. Level 3
        // at 5% a level gives 1.15.
        modify { untrained.setLevels(listOf(eveData.skillType("Shield Management") to 3)) }
        assertEquals(1700 * 1.15, fit.defenses.shield.hp.value, 1e-9)
    }

    @Test
    fun `slots and hardpoints come from the ship and its subsystems`() {
        val fit = newFit("Tengu")
        // With no subsystems the Tengu has no high, medium or low slots. The fourth value, 3,
        // stays the same once subsystems are fitted.
        assertEquals(listOf(0, 0, 0, 3), fit.fitting.slots.values)
        modify {
            listOf("Core - Augmented Graviton Reactor", "Defensive - Supplemental Screening", "Offensive - Accelerated Ejection Bay",
                "Propulsion - Chassis Optimization").forEach { fit.setSubsystem(eveData.subsystemType("Tengu $it")) }
        }
        // One subsystem of each kind after the four are set.
        val tengu = fit.subsystemByKind!!.values.filterNotNull().map { it.type }
        // Sums a named attribute over the fitted subsystems; the name must exist in the data, or
        // the !! fails the test.
        fun sum(name: String) = tengu.sumOf { it.attributeValues.getDoubleValue(eveData.attributes.getOrNull(name)!!) }.toInt()
        // Each rack's slot count is the sum of the subsystems' modifiers.
        assertEquals(listOf(sum("hiSlotModifier"), sum("medSlotModifier"), sum("lowSlotModifier"), 3), fit.fitting.slots.values)
        assertEquals(sum("launcherHardPointModifier"), fit.fitting.launcherHardpoints.total)
        assertEquals(SubsystemType.Kind.entries.size, tengu.size)
    }

    @Test
    fun `subsystem skills scale their subsystems' bonuses`() {
        val fit = newFit("Tengu") { it.setSubsystem(eveData.subsystemType("Tengu Propulsion - Chassis Optimization")) }
        // 170 × 1.25 × 1.15 ≈ 244.4.
        assertEquals(170 * 1.25 * 1.15, fit.propulsion.maxVelocity, 1e-9)  // Navigation V, Caldari Propulsion Systems V at 3%
        // With every skill at 0 both bonuses fall away, leaving the hull's 170.
        modify { fit.setSkillSet(newSkillSet { 0 }) }
        assertEquals(170.0, fit.propulsion.maxVelocity, 1e-9)
    }

    @Test
    fun `fits whose hostile effects reach each other are recalculated within a bound, each taking the other's effect`() =
        assertTimeoutPreemptively(Duration.ofSeconds(30)) {
            // Two Rifters, each with an active webifier.
            val (a, b) = List(2) { newFit("Rifter") { fit(it, "Stasis Webifier I", 0, Module.State.ACTIVE) } }
            val velocity = a.propulsion.maxVelocity
            // Each fit becomes the other's hostile source, so each depends on the other.
            modify { b.addHostileEffect(a); a.addHostileEffect(b) }
            // Each web halves the other's speed exactly once. The effect does not build up around
            // the loop.
            assertEquals(velocity / 2, a.propulsion.maxVelocity, 1e-9)
            assertEquals(velocity / 2, b.propulsion.maxVelocity, 1e-9)
        }

    @Test
    fun `the capacitor runs dry when active modules use more than it recharges`() {
        val fit = newFit { fit(it, "Small Energy Neutralizer I", 0, Module.State.ACTIVE) }
        assertIs<CapacitorStability.Stable>(fit.capacitor.stability)
        // Four more neutralizers in slots 1 to 4, five in all.
        modify { (1..4).forEach { slot -> fit(fit, "Small Energy Neutralizer I", slot, Module.State.ACTIVE) } }
        val stability = assertIs<CapacitorStability.Unstable>(fit.capacitor.stability)
        assertTrue(stability.timeUntilDepleted in 30.0..600.0)
    }

    @Test
    fun `the incoming damage pattern weighs the resistances`() {
        val fit = newFit()
        // Under uniform damage, 2125 over the average shield resonance of 0.725 gives about 2931.
        assertEquals(2125 / 0.725, fit.defenses.shield.ehp, 1e-6)
        modify { fit.addDamageEffect(DamageType.EM, 100.0) }
        // With all the damage EM, the shield's EM resonance of 1 makes the EHP equal the raw HP.
        assertEquals(2125.0, fit.defenses.shield.ehp, 1e-6)
    }

    @Test
    fun `a reactive armor hardener shifts its resistances toward the incoming damage over its cycles`() {
        val fit = newFit("Rifter") { fit(it, "Reactive Armor Hardener", 0, Module.State.ACTIVE); it.addDamageEffect(DamageType.EM, 100.0) }
        val armorEm = { fit.defenses.armor.resonances[DamageType.EM].value }
        // The three undamaged types give EM 6% each, then what they have left: 15%, 33%, 51%, then 60%
        assertEquals(0.4 * 0.4, armorEm(), 1e-9)
        modify { fit.modules.all.single().setAdaptationCycles(this, AdaptationCycles.Number(1)) }
        // After one cycle: 15% plus three shifts of 6% is 33%, a resonance of 0.67.
        assertEquals(0.4 * 0.67, armorEm(), 1e-9)
    }

    @Test
    fun `a disintegrator's damage grows with its spool-up cycles up to its maximum bonus`() {
        val fit = newFit("Damavik") {
            fit(it, "Light Entropic Disintegrator I", 0, Module.State.ACTIVE).setCharge(eveData.chargeType("Baryon Exotic Plasma S"))
        }
        // Taken with the default spool-up, which the ratio below shows is the full 212.5%.
        val spooledUp = fit.firepower.totalDps
        // Ten cycles at 7% give a 70% bonus, a factor of 1.7 against the full 1 + 2.125 = 3.125.
        // So the DPS falls to 54.4% of the spooled-up figure.
        modify { fit.modules.all.single().setSpoolupCycles(this, SpoolupCycles.Number(10.0)) }
        // 7% a cycle, of at most 212.5%
        assertEquals(spooledUp * 1.7 / 3.125, fit.firepower.totalDps, 1e-9)
    }

    @Test
    fun `a temporary fitting scope refuses fits it did not make`() = runBlocking {
        val unrelated = newFit()
        // The scope makes one temporary Rifter fit in the test's engine.
        val scope = TempFittingScope(engine, eveData.shipType("Rifter"))
        scope.modify { scope.tempFit.fitModule(eveData.moduleType("Damage Control I"), 0) }
        // Changing a fit the scope did not make throws inside scope.modify.
        assertFailsWith<IllegalArgumentException> {
            scope.modify { unrelated.fitModule(eveData.moduleType("Damage Control I"), 0) }
        }
        // dispose takes the temporary fit out of the engine.
        scope.dispose()
        assertTrue(scope.tempFit !in engine.fits)
    }

    @Test
    fun `a temporary fit takes the security status over`() = runBlocking {
        // The security status is set while the fit is being built.
        val fit = newFit("Rifter") { it.ship.setPilotSecurityStatus(this, -3.5) }
        val scope = TempFittingScope(engine, eveData.shipType("Rifter"))
        // copyFit runs with the scope as receiver and copies the fit onto the temporary fit; the
        // assertion shows the pilot's security status is copied too.
        scope.modify { with(scope) { copyFit(fit, scope.tempFit) } }
        assertEquals(-3.5, scope.tempFit.ship.pilotSecurityStatus?.value)
    }

    @Test
    fun `remote repairers don't repair the ship itself`() {
        val fit = newFit("Rifter") { fit(it, "Small Remote Shield Booster I", 0, Module.State.ACTIVE) }
        // An active remote booster adds exactly no local repair.
        assertEquals(0.0, fit.defenses.shield.hpRepairedLocally)
    }
}

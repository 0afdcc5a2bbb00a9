package com.telnotro.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances used by the V1 screens, each keyed by its group hash.
@OptIn(ComposeCompilerApi::class)
internal object `ComposableSingletons$V1ScreensKt` {

    /**
     * A Kotlin object runs its whole initializer once, on first access, so reading any single
     * member here builds all of these instances together. The JVM class-initialisation lock makes
     * that one run safe across threads. Every later read returns the same instance, so
     * recomposition never allocates a fresh lambda for these slots.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(1474214790, false, ComposableSingletonsV1Screens1) as Function2<Composer, Int, Unit>

    /**
     * The same instance is returned on every read. A composable that receives one of these as a
     * parameter therefore sees an equal value on each recomposition, and that argument alone never
     * forces it to run again.
     */
    internal val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(479009981, false, ComposableSingletonsV1Screens111) as Function2<Composer, Int, Unit>

    internal val lambda_3: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1695175475, false, ComposableSingletonsV1Screens122) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_4: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1060538108, false, ComposableSingletonsV1Screens133) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_5: Function2<Composer, Int, Unit> = composableLambdaInstance(-603267601, false, ComposableSingletonsV1Screens144) as Function2<Composer, Int, Unit>

    internal val lambda_6: Function2<Composer, Int, Unit> = composableLambdaInstance(284811667, false, ComposableSingletonsV1Screens155) as Function2<Composer, Int, Unit>

    internal val lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(-117085686, false, ComposableSingletonsV1Screens166) as Function2<Composer, Int, Unit>

    internal val lambda_8: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2038568750, false, ComposableSingletonsV1Screens177) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_9: Function2<Composer, Int, Unit> = composableLambdaInstance(1749521230, false, ComposableSingletonsV1Screens188) as Function2<Composer, Int, Unit>

    internal val lambda_10: Function2<Composer, Int, Unit> = composableLambdaInstance(-1159560507, false, ComposableSingletonsV1Screens2) as Function2<Composer, Int, Unit>

    internal val lambda_11: Function2<Composer, Int, Unit> = composableLambdaInstance(-966629306, false, ComposableSingletonsV1Screens13) as Function2<Composer, Int, Unit>

    internal val lambda_12: Function2<Composer, Int, Unit> = composableLambdaInstance(-773698105, false, ComposableSingletonsV1Screens24) as Function2<Composer, Int, Unit>

    internal val lambda_13: Function2<Composer, Int, Unit> = composableLambdaInstance(-580766904, false, ComposableSingletonsV1Screens35) as Function2<Composer, Int, Unit>

    internal val lambda_14: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(314220081, false, ComposableSingletonsV1Screens46) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_15: Function2<Composer, Int, Unit> = composableLambdaInstance(-192657235, false, ComposableSingletonsV1Screens57) as Function2<Composer, Int, Unit>

    internal val lambda_16: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1627958384, false, ComposableSingletonsV1Screens68) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_17: Function2<Composer, Int, Unit> = composableLambdaInstance(1193228324, false, ComposableSingletonsV1Screens79) as Function2<Composer, Int, Unit>

    internal val lambda_18: Function2<Composer, Int, Unit> = composableLambdaInstance(1386159525, false, ComposableSingletonsV1Screens90) as Function2<Composer, Int, Unit>

    internal val lambda_19: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(553326151, false, ComposableSingletonsV1Screens101) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_20: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1626327966, false, ComposableSingletonsV1Screens112) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_21: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(724830447, false, ComposableSingletonsV1Screens113) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_22: Function2<Composer, Int, Unit> = composableLambdaInstance(-2133415175, false, ComposableSingletonsV1Screens114) as Function2<Composer, Int, Unit>

    internal val lambda_23: Function2<Composer, Int, Unit> = composableLambdaInstance(2112752546, false, ComposableSingletonsV1Screens115) as Function2<Composer, Int, Unit>

    internal val lambda_24: Function2<Composer, Int, Unit> = composableLambdaInstance(1976725249, false, ComposableSingletonsV1Screens116) as Function2<Composer, Int, Unit>

    internal val lambda_25: Function2<Composer, Int, Unit> = composableLambdaInstance(1840697952, false, ComposableSingletonsV1Screens117) as Function2<Composer, Int, Unit>

    internal val lambda_26: Function2<Composer, Int, Unit> = composableLambdaInstance(-1645466714, false, ComposableSingletonsV1Screens118) as Function2<Composer, Int, Unit>

    internal val lambda_27: Function2<Composer, Int, Unit> = composableLambdaInstance(-115039729, false, ComposableSingletonsV1Screens119) as Function2<Composer, Int, Unit>

    internal val lambda_28: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-805875611, false, ComposableSingletonsV1Screens120) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_29: Function2<Composer, Int, Unit> = composableLambdaInstance(-232676498, false, ComposableSingletonsV1Screens121) as Function2<Composer, Int, Unit>

    internal val lambda_30: Function2<Composer, Int, Unit> = composableLambdaInstance(-999178523, false, ComposableSingletonsV1Screens123) as Function2<Composer, Int, Unit>

    internal val lambda_31: Function2<Composer, Int, Unit> = composableLambdaInstance(993694362, false, ComposableSingletonsV1Screens124) as Function2<Composer, Int, Unit>

    internal val lambda_32: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-457563725, false, ComposableSingletonsV1Screens125) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_33: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1269581237, false, ComposableSingletonsV1Screens126) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_34: Function2<Composer, Int, Unit> = composableLambdaInstance(1753353274, false, ComposableSingletonsV1Screens127) as Function2<Composer, Int, Unit>

    internal val lambda_35: Function2<Composer, Int, Unit> = composableLambdaInstance(469442107, false, ComposableSingletonsV1Screens128) as Function2<Composer, Int, Unit>

    internal val lambda_36: Function2<Composer, Int, Unit> = composableLambdaInstance(1166298808, false, ComposableSingletonsV1Screens129) as Function2<Composer, Int, Unit>

    internal val lambda_37: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(612942167, false, ComposableSingletonsV1Screens130) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_38: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2106126485, false, ComposableSingletonsV1Screens131) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_39: Function2<Composer, Int, Unit> = composableLambdaInstance(-1609217488, false, ComposableSingletonsV1Screens132) as Function2<Composer, Int, Unit>

    internal val lambda_40: Function2<Composer, Int, Unit> = composableLambdaInstance(1284858319, false, ComposableSingletonsV1Screens134) as Function2<Composer, Int, Unit>

    internal val lambda_41: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-172845682, false, ComposableSingletonsV1Screens135) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_42: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(258207052, false, ComposableSingletonsV1Screens136) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_43: Function2<Composer, Int, Unit> = composableLambdaInstance(-1069528025, false, ComposableSingletonsV1Screens137) as Function2<Composer, Int, Unit>

    internal val lambda_44: Function2<Composer, Int, Unit> = composableLambdaInstance(1293481990, false, ComposableSingletonsV1Screens138) as Function2<Composer, Int, Unit>

    internal val lambda_45: Function2<Composer, Int, Unit> = composableLambdaInstance(2111104116, false, ComposableSingletonsV1Screens139) as Function2<Composer, Int, Unit>

    internal val lambda_46: Function2<Composer, Int, Unit> = composableLambdaInstance(2114096479, false, ComposableSingletonsV1Screens140) as Function2<Composer, Int, Unit>

    internal val lambda_47: Function2<Composer, Int, Unit> = composableLambdaInstance(-289105604, false, ComposableSingletonsV1Screens141) as Function2<Composer, Int, Unit>

    /**
     * This shape carries a `ColumnScope` receiver, so it fits only column-scoped content slots.
     * Inside, `weight` and horizontal `align` apply along the column's axes rather than the row's.
     */
    internal val lambda_48: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(814429307, false, ComposableSingletonsV1Screens142) as Function3<ColumnScope, Composer, Int, Unit>

    internal val lambda_49: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1456234351, false, ComposableSingletonsV1Screens143) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This is the only entry shaped for lazy-list item content. Its `LazyItemScope` receiver gives
     * access to `fillParentMaxWidth` and related sizing, which measure against the list's viewport
     * rather than the item's parent.
     */
    internal val lambda_50: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(585332528, false, ComposableSingletonsV1Screens145) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_51: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1344254961, false, ComposableSingletonsV1Screens146) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_52: Function2<Composer, Int, Unit> = composableLambdaInstance(-1751950052, false, ComposableSingletonsV1Screens147) as Function2<Composer, Int, Unit>

    internal val lambda_53: Function2<Composer, Int, Unit> = composableLambdaInstance(2143314648, false, ComposableSingletonsV1Screens148) as Function2<Composer, Int, Unit>

    internal val lambda_54: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-49787591, false, ComposableSingletonsV1Screens149) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_55: Function2<Composer, Int, Unit> = composableLambdaInstance(-503043244, false, ComposableSingletonsV1Screens150) as Function2<Composer, Int, Unit>

    internal val lambda_56: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-972743091, false, ComposableSingletonsV1Screens151) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_57: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1579954762, false, ComposableSingletonsV1Screens152) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_58: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-161725249, false, ComposableSingletonsV1Screens153) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_59: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1573310066, false, ComposableSingletonsV1Screens154) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_60: Function2<Composer, Int, Unit> = composableLambdaInstance(-361529389, false, ComposableSingletonsV1Screens156) as Function2<Composer, Int, Unit>

    internal val lambda_61: Function2<Composer, Int, Unit> = composableLambdaInstance(69966116, false, ComposableSingletonsV1Screens157) as Function2<Composer, Int, Unit>

    /**
     * This is another `ColumnScope` slot. It must be passed to a column-scoped parameter, not a
     * row-scoped one, even though the two `Function3` shapes differ only in the receiver type.
     */
    internal val lambda_62: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(1923179544, false, ComposableSingletonsV1Screens158) as Function3<ColumnScope, Composer, Int, Unit>

    internal val lambda_63: Function2<Composer, Int, Unit> = composableLambdaInstance(-545258369, false, ComposableSingletonsV1Screens159) as Function2<Composer, Int, Unit>

    internal val lambda_64: Function2<Composer, Int, Unit> = composableLambdaInstance(1541610280, false, ComposableSingletonsV1Screens160) as Function2<Composer, Int, Unit>

    internal val lambda_65: Function2<Composer, Int, Unit> = composableLambdaInstance(-494985401, false, ComposableSingletonsV1Screens161) as Function2<Composer, Int, Unit>

    internal val lambda_66: Function2<Composer, Int, Unit> = composableLambdaInstance(274175851, false, ComposableSingletonsV1Screens162) as Function2<Composer, Int, Unit>

    internal val lambda_67: Function2<Composer, Int, Unit> = composableLambdaInstance(-1871905858, false, ComposableSingletonsV1Screens163) as Function2<Composer, Int, Unit>

    internal val lambda_68: Function2<Composer, Int, Unit> = composableLambdaInstance(-774521765, false, ComposableSingletonsV1Screens164) as Function2<Composer, Int, Unit>

    internal val lambda_69: Function2<Composer, Int, Unit> = composableLambdaInstance(62989095, false, ComposableSingletonsV1Screens165) as Function2<Composer, Int, Unit>

    internal val lambda_70: Function2<Composer, Int, Unit> = composableLambdaInstance(-1912852348, false, ComposableSingletonsV1Screens167) as Function2<Composer, Int, Unit>

    internal val lambda_71: Function2<Composer, Int, Unit> = composableLambdaInstance(508526406, false, ComposableSingletonsV1Screens168) as Function2<Composer, Int, Unit>

    internal val lambda_72: Function2<Composer, Int, Unit> = composableLambdaInstance(-1467315037, false, ComposableSingletonsV1Screens169) as Function2<Composer, Int, Unit>

    internal val lambda_73: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2019604521, false, ComposableSingletonsV1Screens170) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_74: Function2<Composer, Int, Unit> = composableLambdaInstance(-1952849663, false, ComposableSingletonsV1Screens171) as Function2<Composer, Int, Unit>

    internal val lambda_75: Function2<Composer, Int, Unit> = composableLambdaInstance(-883802854, false, ComposableSingletonsV1Screens172) as Function2<Composer, Int, Unit>

    internal val lambda_76: Function2<Composer, Int, Unit> = composableLambdaInstance(-1442878294, false, ComposableSingletonsV1Screens173) as Function2<Composer, Int, Unit>

    internal val lambda_77: Function2<Composer, Int, Unit> = composableLambdaInstance(1516715273, false, ComposableSingletonsV1Screens174) as Function2<Composer, Int, Unit>

    internal val lambda_78: Function2<Composer, Int, Unit> = composableLambdaInstance(181341544, false, ComposableSingletonsV1Screens175) as Function2<Composer, Int, Unit>

    internal val lambda_79: Function2<Composer, Int, Unit> = composableLambdaInstance(-1728362581, false, ComposableSingletonsV1Screens176) as Function2<Composer, Int, Unit>

    internal val lambda_80: Function2<Composer, Int, Unit> = composableLambdaInstance(-1473174601, false, ComposableSingletonsV1Screens178) as Function2<Composer, Int, Unit>

    internal val lambda_81: Function2<Composer, Int, Unit> = composableLambdaInstance(-1264562144, false, ComposableSingletonsV1Screens179) as Function2<Composer, Int, Unit>

    internal val lambda_82: Function2<Composer, Int, Unit> = composableLambdaInstance(-1568845008, false, ComposableSingletonsV1Screens180) as Function2<Composer, Int, Unit>

    internal val lambda_83: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1165589954, false, ComposableSingletonsV1Screens181) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_84: Function2<Composer, Int, Unit> = composableLambdaInstance(-588646717, false, ComposableSingletonsV1Screens182) as Function2<Composer, Int, Unit>

    internal val lambda_85: Function2<Composer, Int, Unit> = composableLambdaInstance(608853989, false, ComposableSingletonsV1Screens183) as Function2<Composer, Int, Unit>

    internal val lambda_86: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-285282573, false, ComposableSingletonsV1Screens184) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_87: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(647786239, false, ComposableSingletonsV1Screens185) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_88: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(856328680, false, ComposableSingletonsV1Screens186) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_89: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1995972054, false, ComposableSingletonsV1Screens187) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_90: Function2<Composer, Int, Unit> = composableLambdaInstance(-1103183424, false, ComposableSingletonsV1Screens189) as Function2<Composer, Int, Unit>

    internal val lambda_91: Function2<Composer, Int, Unit> = composableLambdaInstance(557123983, false, ComposableSingletonsV1Screens190) as Function2<Composer, Int, Unit>

    internal val lambda_92: Function2<Composer, Int, Unit> = composableLambdaInstance(443513488, false, ComposableSingletonsV1Screens191) as Function2<Composer, Int, Unit>

    internal val lambda_93: Function2<Composer, Int, Unit> = composableLambdaInstance(-814123089, false, ComposableSingletonsV1Screens192) as Function2<Composer, Int, Unit>

    internal val lambda_94: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1992485185, false, ComposableSingletonsV1Screens193) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_95: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1071076526, false, ComposableSingletonsV1Screens194) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_96: Function2<Composer, Int, Unit> = composableLambdaInstance(-1814221651, false, ComposableSingletonsV1Screens195) as Function2<Composer, Int, Unit>

    internal val lambda_97: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2114932125, false, ComposableSingletonsV1Screens196) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_98: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(395889542, false, ComposableSingletonsV1Screens197) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_99: Function2<Composer, Int, Unit> = composableLambdaInstance(-1896982603, false, ComposableSingletonsV1Screens198) as Function2<Composer, Int, Unit>

    /**
     * The val index and the suffix of the block name do not follow each other. `lambda_2` takes
     * the block ending in 111, and `lambda_100` takes the one ending in 3. Match an entry to its
     * block by name, never by counting positions.
     */
    internal val lambda_100: Function2<Composer, Int, Unit> = composableLambdaInstance(-303361784, false, ComposableSingletonsV1Screens3) as Function2<Composer, Int, Unit>

    internal val lambda_101: Function2<Composer, Int, Unit> = composableLambdaInstance(1741561640, false, ComposableSingletonsV1Screens4) as Function2<Composer, Int, Unit>

    internal val lambda_102: Function2<Composer, Int, Unit> = composableLambdaInstance(1290189774, false, ComposableSingletonsV1Screens5) as Function2<Composer, Int, Unit>

    internal val lambda_103: Function2<Composer, Int, Unit> = composableLambdaInstance(794929783, false, ComposableSingletonsV1Screens6) as Function2<Composer, Int, Unit>

    internal val lambda_104: Function2<Composer, Int, Unit> = composableLambdaInstance(-1599760079, false, ComposableSingletonsV1Screens7) as Function2<Composer, Int, Unit>

    internal val lambda_105: Function2<Composer, Int, Unit> = composableLambdaInstance(1684719220, false, ComposableSingletonsV1Screens8) as Function2<Composer, Int, Unit>

    internal val lambda_106: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1586082632, false, ComposableSingletonsV1Screens9) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_107: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1724941899, false, ComposableSingletonsV1Screens10) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_108: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(478778220, false, ComposableSingletonsV1Screens11) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_109: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-632015938, false, ComposableSingletonsV1Screens12) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_110: Function2<Composer, Int, Unit> = composableLambdaInstance(1984686243, false, ComposableSingletonsV1Screens14) as Function2<Composer, Int, Unit>

    internal val lambda_111: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1665613528, false, ComposableSingletonsV1Screens15) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_112: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2137154633, false, ComposableSingletonsV1Screens16) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_113: Function2<Composer, Int, Unit> = composableLambdaInstance(1174809805, false, ComposableSingletonsV1Screens17) as Function2<Composer, Int, Unit>

    internal val lambda_114: Function2<Composer, Int, Unit> = composableLambdaInstance(-628618797, false, ComposableSingletonsV1Screens18) as Function2<Composer, Int, Unit>

    internal val lambda_115: Function2<Composer, Int, Unit> = composableLambdaInstance(-1566822477, false, ComposableSingletonsV1Screens19) as Function2<Composer, Int, Unit>

    internal val lambda_116: Function2<Composer, Int, Unit> = composableLambdaInstance(742471242, false, ComposableSingletonsV1Screens20) as Function2<Composer, Int, Unit>

    internal val lambda_117: Function2<Composer, Int, Unit> = composableLambdaInstance(674462695, false, ComposableSingletonsV1Screens21) as Function2<Composer, Int, Unit>

    internal val lambda_118: Function2<Composer, Int, Unit> = composableLambdaInstance(-1880453144, false, ComposableSingletonsV1Screens22) as Function2<Composer, Int, Unit>

    internal val lambda_119: Function2<Composer, Int, Unit> = composableLambdaInstance(1798472833, false, ComposableSingletonsV1Screens23) as Function2<Composer, Int, Unit>

    internal val lambda_120: Function2<Composer, Int, Unit> = composableLambdaInstance(447527226, false, ComposableSingletonsV1Screens25) as Function2<Composer, Int, Unit>

    internal val lambda_121: Function2<Composer, Int, Unit> = composableLambdaInstance(20257497, false, ComposableSingletonsV1Screens26) as Function2<Composer, Int, Unit>

    internal val lambda_122: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-800284139, false, ComposableSingletonsV1Screens27) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_123: Function2<Composer, Int, Unit> = composableLambdaInstance(937806506, false, ComposableSingletonsV1Screens28) as Function2<Composer, Int, Unit>

    internal val lambda_124: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-718771635, false, ComposableSingletonsV1Screens29) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This is a column-scoped entry among row-scoped neighbours. Keep the declared receiver in
     * step with the block it wraps, because the cast would not catch a mismatch in the scope type.
     */
    internal val lambda_125: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(618708874, false, ComposableSingletonsV1Screens30) as Function3<ColumnScope, Composer, Int, Unit>

    internal val lambda_126: Function2<Composer, Int, Unit> = composableLambdaInstance(1888291569, false, ComposableSingletonsV1Screens31) as Function2<Composer, Int, Unit>

    internal val lambda_127: Function2<Composer, Int, Unit> = composableLambdaInstance(-696024880, false, ComposableSingletonsV1Screens32) as Function2<Composer, Int, Unit>

    internal val lambda_128: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-811690652, false, ComposableSingletonsV1Screens33) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_129: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(31001136, false, ComposableSingletonsV1Screens34) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_130: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2087911617, false, ComposableSingletonsV1Screens36) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_131: Function2<Composer, Int, Unit> = composableLambdaInstance(1316393884, false, ComposableSingletonsV1Screens37) as Function2<Composer, Int, Unit>

    internal val lambda_132: Function2<Composer, Int, Unit> = composableLambdaInstance(397299621, false, ComposableSingletonsV1Screens38) as Function2<Composer, Int, Unit>

    internal val lambda_133: Function2<Composer, Int, Unit> = composableLambdaInstance(1076286151, false, ComposableSingletonsV1Screens39) as Function2<Composer, Int, Unit>

    internal val lambda_134: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1291303105, false, ComposableSingletonsV1Screens40) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_135: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1925497242, false, ComposableSingletonsV1Screens41) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_136: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-601165131, false, ComposableSingletonsV1Screens42) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_137: Function2<Composer, Int, Unit> = composableLambdaInstance(-1711242374, false, ComposableSingletonsV1Screens43) as Function2<Composer, Int, Unit>

    internal val lambda_138: Function2<Composer, Int, Unit> = composableLambdaInstance(340603605, false, ComposableSingletonsV1Screens44) as Function2<Composer, Int, Unit>

    internal val lambda_139: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-791170225, false, ComposableSingletonsV1Screens45) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_140: Function2<Composer, Int, Unit> = composableLambdaInstance(-1050672285, false, ComposableSingletonsV1Screens47) as Function2<Composer, Int, Unit>

    internal val lambda_141: Function2<Composer, Int, Unit> = composableLambdaInstance(2129803480, false, ComposableSingletonsV1Screens48) as Function2<Composer, Int, Unit>

    internal val lambda_142: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2084136366, false, ComposableSingletonsV1Screens49) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_143: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(250227177, false, ComposableSingletonsV1Screens50) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_144: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1561618606, false, ComposableSingletonsV1Screens51) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_145: Function2<Composer, Int, Unit> = composableLambdaInstance(1302116546, false, ComposableSingletonsV1Screens52) as Function2<Composer, Int, Unit>

    internal val lambda_146: Function2<Composer, Int, Unit> = composableLambdaInstance(187625015, false, ComposableSingletonsV1Screens53) as Function2<Composer, Int, Unit>

    internal val lambda_147: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(141957901, false, ComposableSingletonsV1Screens54) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_148: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1691951288, false, ComposableSingletonsV1Screens55) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_149: Function2<Composer, Int, Unit> = composableLambdaInstance(-1779864548, false, ComposableSingletonsV1Screens56) as Function2<Composer, Int, Unit>

    internal val lambda_150: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1438323379, false, ComposableSingletonsV1Screens58) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_151: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1522288802, false, ComposableSingletonsV1Screens59) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_152: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-6341103, false, ComposableSingletonsV1Screens60) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_153: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1287545862, false, ComposableSingletonsV1Screens61) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_154: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-275506481, false, ComposableSingletonsV1Screens62) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_155: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1556711240, false, ComposableSingletonsV1Screens63) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_156: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-410089170, false, ComposableSingletonsV1Screens64) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_157: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1691293929, false, ComposableSingletonsV1Screens65) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_158: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-222815268, false, ComposableSingletonsV1Screens66) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_159: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-159276814, false, ComposableSingletonsV1Screens67) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_160: Function2<Composer, Int, Unit> = composableLambdaInstance(-504593641, false, ComposableSingletonsV1Screens69) as Function2<Composer, Int, Unit>

    internal val lambda_161: Function2<Composer, Int, Unit> = composableLambdaInstance(-44706880, false, ComposableSingletonsV1Screens70) as Function2<Composer, Int, Unit>

    internal val lambda_162: Function2<Composer, Int, Unit> = composableLambdaInstance(-842896100, false, ComposableSingletonsV1Screens71) as Function2<Composer, Int, Unit>

    internal val lambda_163: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1150361527, false, ComposableSingletonsV1Screens72) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_164: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(598312584, false, ComposableSingletonsV1Screens73) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_165: Function2<Composer, Int, Unit> = composableLambdaInstance(327037746, false, ComposableSingletonsV1Screens74) as Function2<Composer, Int, Unit>

    internal val lambda_166: Function2<Composer, Int, Unit> = composableLambdaInstance(-1347682405, false, ComposableSingletonsV1Screens75) as Function2<Composer, Int, Unit>

    internal val lambda_167: Function2<Composer, Int, Unit> = composableLambdaInstance(791157468, false, ComposableSingletonsV1Screens76) as Function2<Composer, Int, Unit>

    internal val lambda_168: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1879564845, false, ComposableSingletonsV1Screens77) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_169: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(349543420, false, ComposableSingletonsV1Screens78) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_170: Function2<Composer, Int, Unit> = composableLambdaInstance(-1840719551, false, ComposableSingletonsV1Screens80) as Function2<Composer, Int, Unit>

    internal val lambda_171: Function2<Composer, Int, Unit> = composableLambdaInstance(-607347103, false, ComposableSingletonsV1Screens81) as Function2<Composer, Int, Unit>

    internal val lambda_172: Function2<Composer, Int, Unit> = composableLambdaInstance(-1261388325, false, ComposableSingletonsV1Screens82) as Function2<Composer, Int, Unit>

    internal val lambda_173: Function2<Composer, Int, Unit> = composableLambdaInstance(424460003, false, ComposableSingletonsV1Screens83) as Function2<Composer, Int, Unit>

    internal val lambda_174: Function2<Composer, Int, Unit> = composableLambdaInstance(2009181350, false, ComposableSingletonsV1Screens84) as Function2<Composer, Int, Unit>

    internal val lambda_175: Function2<Composer, Int, Unit> = composableLambdaInstance(-1009483736, false, ComposableSingletonsV1Screens85) as Function2<Composer, Int, Unit>

    internal val lambda_176: Function2<Composer, Int, Unit> = composableLambdaInstance(481084969, false, ComposableSingletonsV1Screens86) as Function2<Composer, Int, Unit>

    internal val lambda_177: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-642799726, false, ComposableSingletonsV1Screens87) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_178: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-363146433, false, ComposableSingletonsV1Screens88) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_179: Function2<Composer, Int, Unit> = composableLambdaInstance(1521662674, false, ComposableSingletonsV1Screens89) as Function2<Composer, Int, Unit>

    internal val lambda_180: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(441794135, false, ComposableSingletonsV1Screens91) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_181: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-218490394, false, ComposableSingletonsV1Screens92) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_182: Function2<Composer, Int, Unit> = composableLambdaInstance(1634263659, false, ComposableSingletonsV1Screens93) as Function2<Composer, Int, Unit>

    internal val lambda_183: Function2<Composer, Int, Unit> = composableLambdaInstance(1361261820, false, ComposableSingletonsV1Screens94) as Function2<Composer, Int, Unit>

    internal val lambda_184: Function2<Composer, Int, Unit> = composableLambdaInstance(-1054178853, false, ComposableSingletonsV1Screens95) as Function2<Composer, Int, Unit>

    internal val lambda_185: Function2<Composer, Int, Unit> = composableLambdaInstance(113353715, false, ComposableSingletonsV1Screens96) as Function2<Composer, Int, Unit>

    internal val lambda_186: Function2<Composer, Int, Unit> = composableLambdaInstance(2061084148, false, ComposableSingletonsV1Screens97) as Function2<Composer, Int, Unit>

    internal val lambda_187: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(184635805, false, ComposableSingletonsV1Screens98) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_188: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1225405484, false, ComposableSingletonsV1Screens99) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_189: Function2<Composer, Int, Unit> = composableLambdaInstance(-1033262671, false, ComposableSingletonsV1Screens100) as Function2<Composer, Int, Unit>

    internal val lambda_190: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-746452526, false, ComposableSingletonsV1Screens102) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_191: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1152107018, false, ComposableSingletonsV1Screens103) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_192: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(48248449, false, ComposableSingletonsV1Screens104) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_193: Function2<Composer, Int, Unit> = composableLambdaInstance(816253713, false, ComposableSingletonsV1Screens105) as Function2<Composer, Int, Unit>

    internal val lambda_194: Function2<Composer, Int, Unit> = composableLambdaInstance(-1857345295, false, ComposableSingletonsV1Screens106) as Function2<Composer, Int, Unit>

    internal val lambda_195: Function2<Composer, Int, Unit> = composableLambdaInstance(-1124338031, false, ComposableSingletonsV1Screens107) as Function2<Composer, Int, Unit>

    internal val lambda_196: Function2<Composer, Int, Unit> = composableLambdaInstance(286788149, false, ComposableSingletonsV1Screens108) as Function2<Composer, Int, Unit>

    internal val lambda_197: Function2<Composer, Int, Unit> = composableLambdaInstance(397013360, false, ComposableSingletonsV1Screens109) as Function2<Composer, Int, Unit>

    /**
     * All members are `internal`, so they are reachable only from within this module. Any new
     * entry follows the same pattern: a key unique in this object, `tracked = false` for a block
     * that never changes, and a cast to the exact function shape its call site expects.
     */
    internal val lambda_198: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(32197772, false, ComposableSingletonsV1Screens110) as Function3<RowScope, Composer, Int, Unit>
}

/**
 * Computes sky positions in 32.32 fixed point through FixedMath, keeping every input, intermediate
 * and result in static fields shared with SkyCalc, so each call depends on the ones before it.
 * setupEpoch turns SkyCalc's centuries into time powers and an obliquity, then computeEpochTerms
 * builds the reference vector xTerm/yTerm with its own right ascension and declination.
 * loadPlanetElements handles body IDs 1 to 8 from time-dependent elements through
 * computeOrbitMatrix and per-body series. computeMoonTerms builds lonTerm, latTerm and radius from
 * a series and then adds an observer-based shift. Both paths go through computePositions and
 * computeEcliptic to reach rightAscension in hours and declination in degrees, and computeAngles
 * then compares the last body with the reference direction.
 */
public class SkyPosition extends SkyCalc {

    // Celestial body ID - A total of nine celestial bodies are used, starting from 1.
    public static final short BODY_ID_1 = 1;
    public static final short BODY_ID_2 = 2;
    public static final short BODY_ID_3 = 3;
    public static final short BODY_ID_4 = 4;
    public static final short BODY_ID_5 = 5;
    public static final short BODY_ID_6 = 6;
    public static final short BODY_ID_7 = 7;
    public static final short BODY_ID_8 = 8;
    public static final short BODY_ID_9 = 9;
    /**
     * Length of the eq vector after computeEcliptic, or scaleFactor after computeEpochTerms; the
     * magnitude branch uses it as one side of a triangle.
     */
    public static long earthDistance;
    /**
     * Length of the vec vector before the xTerm/yTerm offset, set by computeEcliptic;
     * computeEpochTerms sets it to zero.
     */
    public static long sunDistance;

    /**
     * Angle in degrees between the eq direction and the xTerm/yTerm direction in the x-y plane,
     * reduced against 360° with FixedMath.modulo.
     */
    public static long elongation;

    /**
     * Set by computeAngles to (1 − cos)/2 of the separation between the reference direction and
     * the last body, in 32.32 form.
     */
    public static long illuminatedFraction;

    /**
     * Position angle in degrees from computeAngles; it comes straight from atan2, so it can be
     * negative.
     */
    public static long brightLimbAngle;

    /**
     * 5·log10 of the two distances plus a per-body term; only loadPlanetElements with
     * withMagnitude set changes it.
     */
    public static long magnitude;
    /**
     * Current orbital elements, refilled for each body by loadPlanetElements; computeEpochTerms
     * also overwrites elementE, so no earlier body's value survives it.
     */
    private static long elementA;
    private static long elementE;
    private static long elementI;
    private static long elementNode;

    private static long elementPerihelion;
    private static long elementMeanAnomaly;
    /**
     * Scratch angle shared by computeOrbitMatrix (perihelion minus node) and computeEpochTerms
     * (its own reduced polynomial); each call overwrites the other's value.
     */
    private static long lambdaOffset;
    /**
     * Written by computeOrbitMatrix, computeEpochTerms and computeMoonTerms; computeMoonTerms
     * later reuses it for a parallax product, so read it only right after the call that set it.
     */
    private static long meanAnomalyTerm;
    private static long argumentTerm;
    private static long distanceTerm;
    private static long epochTime;
    /**
     * Obliquity in degrees from setupEpoch; computeEcliptic and computeEpochTerms rotate about the
     * x axis by it.
     */
    private static long obliquity;
    private static long savedLongitude;
    private static long savedEpoch;
    /**
     * Distance from computeEpochTerms; it is also the third triangle side in the magnitude branch.
     */
    private static long scaleFactor;
    private static long sumTerm;
    /**
     * Components of the reference vector from computeEpochTerms; computePositions adds them on the
     * corrected path and computeAngles measures elongation from their direction.
     */
    private static long xTerm;
    private static long yTerm;
    private static long sunRightAscension;
    private static long sunDeclination;
    /**
     * Scratch rotation results written by both computeEcliptic and computeEpochTerms.
     */
    private static long tempX;
    private static long rectY;
    private static long rectZ;
    /**
     * Rectangular position before the xTerm/yTerm offset.
     */
    private static long vecX;
    private static long vecY;
    private static long vecZ;
    /**
     * Rectangular position after the optional offset; computeEcliptic rotates it and computeAngles
     * reads its longitude.
     */
    private static long eqX;
    private static long eqY;
    private static long eqZ;
    /**
     * Longitude and latitude in degrees; computeOrbitMatrix or computeMoonTerms sets them, series
     * add to them, and computePositions turns them back into vec.
     */
    private static long lonTerm;
    private static long latTerm;
    /**
     * Copy of SkyCalc.centuries; centuryTerm and timeTerm hold its square and cube.
     */
    private static long julianBase;
    private static long centuryTerm;
    private static long timeTerm;
    private static long correction;
    private static long jdTerm;
    /**
     * Vector length from computeOrbitMatrix, or a series value from computeMoonTerms.
     */
    private static long radius;
    /**
     * Four entries, filled only for BODY_ID_4 with magnitude enabled.
     */
    public static long coordinatesX[] = new long[4];
    /**
     * Second component of the BODY_ID_4 table; index i pairs with coordinatesX[i].
     */
    public static long coordinatesY[] = new long[4];

    public SkyPosition() {
    }

    /**
     * Stores the MIDlet in SkyCalc's static field and clears the shared position, so every
     * instance touches the same global state.
     */
    public SkyPosition(picoSkyMIDlet midlet) {
        SkyCalc.midlet = midlet;
        rightAscension = 0;
        declination = 0;
        System.gc();
    }

    /**
     * Must run before loadPlanetElements or computeMoonTerms, since they read julianBase,
     * centuryTerm, timeTerm, jdTerm, obliquity and the xTerm/yTerm/scaleFactor set by
     * computeEpochTerms.
     */
    public static void setupEpoch() {
        epochTime = daysSinceJ2000;
        julianBase = centuries;
        // julianBase is T, centuryTerm T² and timeTerm T³; all the element and series polynomials
        // reuse these.
        centuryTerm = FixedMath.multiply(julianBase, julianBase);
        timeTerm = FixedMath.multiply(centuryTerm, julianBase);
        // jdTerm is julianBase divided by a constant; loadPlanetElements feeds it to the four
        // angle rates, while the elementA and elementE rates use julianBase directly.
        jdTerm = FixedMath.divide(julianBase, 15461882265600L);
        // The obliquity is a cubic in julianBase, starting from this base value.
        obliquity = 100670988759L;
        obliquity -= FixedMath.multiply(55852472L, julianBase);
        obliquity -= FixedMath.multiply(704L, centuryTerm);
        obliquity += FixedMath.multiply(2163L, timeTerm);
        // obliquity must be set before this call, because computeEpochTerms tilts by it.
        computeEpochTerms();
    }

    // Wraps a 32.32 fixed-point angle in degrees into a single turn.
    public static long normalizeDegrees(long angle) {
        // angle / 360L is a count of turns in 32.32 form, and the mask drops its fraction; on
        // negative values the mask rounds down, not toward zero. For 370° the count is about 1.03
        // and masks to 1, giving 10°; for −10° it is about −0.03 and masks to −1, giving 350°.
        return angle - 360L * (angle / 360L & 0xffffffff00000000L);
    }

    // Solves Kepler's equation by Newton iteration.
    private static long solveEccentricAnomaly(long meanAnomaly, long eccentricity) {
        // The tolerance is in raw 32.32 units; the loop stops at the tolerance or at the step cap,
        // whichever comes first, and returns the last estimate either way.
        long tolerance = 4L;
        int maxIter = 15;
        int iter = 0;
        long normMean = FixedMath.toRadians(meanAnomaly);
        // An eccentricity below the threshold starts from the mean anomaly itself; at or above it,
        // a fixed starting angle in radians is used instead.
        long ea = eccentricity < 0xcccccccdL ? FixedMath.toRadians(meanAnomaly) : 13493037705L;

        // error is f(E) = E − e·sin E − M, which is zero when E solves the equation.
        long error = ea - FixedMath.multiply(eccentricity, FixedMath.sin(ea)) - normMean;

        int i = 0;
        while (FixedMath.abs(error) > tolerance && iter < maxIter) {
            // Newton step: divide f(E) by its derivative 1 − e·cos E, where 0x100000000L is 1.0 in
            // 32.32 form.
            long dE = FixedMath.divide(error, 0x100000000L - FixedMath.multiply(eccentricity, FixedMath.cos(ea)));
            ea -= dE;
            error = ea - FixedMath.multiply(eccentricity, FixedMath.sin(ea)) - normMean;
            iter += 1;
        }
        // The result is in radians, unlike the degree input.
        return ea;
    }

    private static void computeOrbitMatrix() {
        long[][] matrix = new long[3][2];
        // The stored elements are sums of angles; these differences, each reduced to one turn, are
        // the arguments that the rotation and the Kepler solver need.
        lambdaOffset = normalizeDegrees(elementPerihelion - elementNode);
        meanAnomalyTerm = normalizeDegrees(elementMeanAnomaly - elementPerihelion);
        long eclA = SkyCalc.cosDegrees(lambdaOffset);
        long eclI = SkyCalc.cosDegrees(elementI);
        long eclNode = SkyCalc.cosDegrees(elementNode);
        long locA = SkyCalc.sinDegrees(lambdaOffset);
        long locI = SkyCalc.sinDegrees(elementI);
        long locNode = SkyCalc.sinDegrees(elementNode);


        // These products are shared by the entries of both columns. Row r holds the r-th component
        // of the two in-plane axes: column 0 multiplies the x part and column 1 the y part.
        long locA_eclI = FixedMath.multiply(locA, eclI);

        long eclA_eclI = FixedMath.multiply(eclA, eclI);
//Px
        matrix[0][0] = FixedMath.multiply(eclA, eclNode) - FixedMath.multiply(locA_eclI, locNode);

        matrix[0][1] = -FixedMath.multiply(locA, eclNode) - FixedMath.multiply(eclA_eclI, locNode);
//Py
        matrix[1][0] = FixedMath.multiply(eclA, locNode) + FixedMath.multiply(locA_eclI, eclNode);

        matrix[1][1] = -FixedMath.multiply(locA, locNode) + FixedMath.multiply(eclA_eclI, eclNode);
//Pz
        matrix[2][0] = FixedMath.multiply(locA, locI);

        matrix[2][1] = FixedMath.multiply(eclA, locI);

        // Kepler solution for the reduced mean angle; cos and sin take radians, which is what
        // solveEccentricAnomaly returns.
        long eccAnomaly = solveEccentricAnomaly(meanAnomalyTerm, elementE);
        long cosE = FixedMath.cos(eccAnomaly);
        long sinE = FixedMath.sin(eccAnomaly);

        // sqrtTerm is √((1 − e)(1 + e)) = √(1 − e²), which scales the in-plane y coordinate.
        long eSqTerm = 0x100000000L - elementE;
        long eSqTerm2 = 0x100000000L + elementE;
        long sqrtTerm = FixedMath.sqrt(FixedMath.multiply(eSqTerm, eSqTerm2));


        long ePart = 0x100000000L - FixedMath.multiply(elementE, cosE);

        // In-plane position: x = a(cos E − e) and y = a√(1 − e²)·sin E; for e = 0 and E = 90° this
        // gives x = 0 and y = a.
        long xPartF = FixedMath.multiply(elementA, cosE - elementE);

        long yPartF = FixedMath.multiply(FixedMath.multiply(elementA, sqrtTerm), sinE);

        // Rotating the in-plane point by the matrix gives vec; the point has no z part in its own
        // plane, so two columns suffice.
        vecX = FixedMath.multiply(matrix[0][0], xPartF) + FixedMath.multiply(matrix[0][1], yPartF);

        vecY = FixedMath.multiply(matrix[1][0], xPartF) + FixedMath.multiply(matrix[1][1], yPartF);

        vecZ = FixedMath.multiply(matrix[2][0], xPartF) + FixedMath.multiply(matrix[2][1], yPartF);

        // sumSq (x² + y²) is kept for the latitude denominator below.
        long sumSq = FixedMath.multiply(vecX, vecX) + FixedMath.multiply(vecY, vecY);
        // radius is the length of the rotated vector.
        radius = FixedMath.sqrt(sumSq + FixedMath.multiply(vecZ, vecZ));
        lonTerm = FixedMath.atan2(vecY, vecX);
        lonTerm = FixedMath.toDegrees(lonTerm);
        // atan2 gives (-180°, 180°]; adding 360° keeps lonTerm in [0°, 360°).
        if (lonTerm < 0) {
            lonTerm += 1546188226560L;
        }
        // latTerm is the angle out of the x-y plane, within [-90°, 90°].
        latTerm = FixedMath.atan2(vecZ, FixedMath.sqrt(sumSq));
        latTerm = FixedMath.toDegrees(latTerm);

    }

    /**
     * noCorrection chooses between vec itself and vec shifted by the reference vector; the shift
     * touches only x and y because computeEpochTerms gives the reference vector no z part.
     */
    private static void computePositions(boolean noCorrection) {

        // Rebuilds rectangular coordinates from radius, lonTerm and latTerm, so the periodic
        // terms added to lonTerm and latTerm reach the vector.
        vecX = FixedMath.multiply(FixedMath.multiply(radius, SkyCalc.cosDegrees(lonTerm)), SkyCalc.cosDegrees(latTerm));

        vecY = FixedMath.multiply(FixedMath.multiply(radius, SkyCalc.sinDegrees(lonTerm)), SkyCalc.cosDegrees(latTerm));

        vecZ = FixedMath.multiply(radius, SkyCalc.sinDegrees(latTerm));


        if (noCorrection) {
            eqX = vecX;
            eqY = vecY;
            eqZ = vecZ;
        } else {
            eqX = vecX + xTerm;
            eqY = vecY + yTerm;
            eqZ = vecZ;
        }

    }

    private static void computeEcliptic() {
        // cosLon and sinLon hold the cosine and sine of obliquity, not of a longitude.
        long cosLon = SkyCalc.cosDegrees(obliquity);
        long sinLon = SkyCalc.sinDegrees(obliquity);

        tempX = eqX;
        // Rotation about the x axis by obliquity; x is left unchanged.
        rectY = FixedMath.multiply(cosLon, eqY) - FixedMath.multiply(sinLon, eqZ);
        rectZ = FixedMath.multiply(sinLon, eqY) + FixedMath.multiply(cosLon, eqZ);
        // Right ascension is atan2 in radians, converted to degrees and then divided by 15 for
        // hours; the sign from atan2 is kept, so the value is not wrapped here.
        SkyCalc.rightAscension = FixedMath.atan2(rectY, tempX);

        SkyCalc.rightAscension = FixedMath.toDegrees(SkyCalc.rightAscension);
        SkyCalc.rightAscension /= 15L;

        // Declination is the angle out of the rotated x-y plane.
        SkyCalc.declination = FixedMath.atan2(rectZ, FixedMath.sqrt(FixedMath.multiply(tempX, tempX) + FixedMath.multiply(rectY, rectY)));

        SkyCalc.declination = FixedMath.toDegrees(SkyCalc.declination);

        // Values at or above 0xb400000000L are moved down by a full turn, so they are read as the
        // matching negative angle.
        if (SkyCalc.declination >= 0xb400000000L) {
            SkyCalc.declination -= 1546188226560L;
        }

        // earthDistance is the length after the xTerm/yTerm offset; sunDistance is the length
        // before it. Both are equal on the uncorrected path.
        earthDistance = FixedMath.sqrt(FixedMath.multiply(eqX, eqX) + FixedMath.multiply(eqY, eqY) + FixedMath.multiply(eqZ, eqZ));

        sunDistance = FixedMath.sqrt(FixedMath.multiply(vecX, vecX) + FixedMath.multiply(vecY, vecY) + FixedMath.multiply(vecZ, vecZ));
    }

    /**
     * Sets the elements for the body, runs computeOrbitMatrix, adds periodic terms for BODY_ID_4,
     * 5 and 7, then projects the result. The magnitude branch needs scaleFactor from
     * computeEpochTerms.
     */
    public static void loadPlanetElements(short planet, boolean withMagnitude) {

        // Scratch tables used only by the BODY_ID_4 magnitude branch.
        long timeTable[] = new long[4];
        long valueTable[] = new long[4];
        long term1;
        long normArg;
        long normArg2;
        long meanAnom;
        long diffAE;

        // Each case sets a base value plus a rate times time: elementA and elementE use
        // julianBase, and the four angles use jdTerm. Other IDs, including BODY_ID_9, leave the
        // fields as the previous call set them.
        switch (planet) {
            case BODY_ID_1: {
                elementA = 1662577245L + FixedMath.multiply(2835L, julianBase);
                elementE = 883177089L + FixedMath.multiply(108534L, julianBase);
                elementI = 30085687563L + FixedMath.multiply(-100974681128L, jdTerm);
                elementNode = 207582942011L + FixedMath.multiply(-1916843904204L, jdTerm);
                elementPerihelion = 332672919614L + FixedMath.multiply(2463464391967L, jdTerm);
                elementMeanAnomaly = 1083409108189L + FixedMath.multiply(2311128895429898240L, jdTerm);
                break;
            }
            case BODY_ID_2:
                elementA = 3106687241L + FixedMath.multiply(3951L, julianBase);
                elementE = 29090801L + FixedMath.multiply(-212084L, julianBase);
                elementI = 14580168429L + FixedMath.multiply(-12283606466L, jdTerm);
                elementNode = 329341055785L + FixedMath.multiply(-4281609947708L, jdTerm);
                elementPerihelion = 564929847445L + FixedMath.multiply(-467292441804L, jdTerm);
                elementMeanAnomaly = 781596988885L + FixedMath.multiply(904795574817794304L, jdTerm);
                break;
            case BODY_ID_3:
                elementA = 6544079792L + FixedMath.multiply(-310139L, julianBase);
                elementE = 401202902L + FixedMath.multiply(511187L, julianBase);
                elementI = 7948309428L + FixedMath.multiply(-109392817028L, jdTerm);
                elementNode = 212938207883L + FixedMath.multiply(-4381682685705L, jdTerm);
                elementPerihelion = 1443284417920L + FixedMath.multiply(6703499056251L, jdTerm);
                elementMeanAnomaly = 1526660384655L + FixedMath.multiply(295945167262585984L, jdTerm);
                break;
            case BODY_ID_4:
                elementA = 22348273957L + FixedMath.multiply(2608634L, julianBase);
                elementE = 207844892L + FixedMath.multiply(-553191L, julianBase);
                elementI = 5606220811L + FixedMath.multiply(-17824114277L, jdTerm);
                elementNode = 431885375662L + FixedMath.multiply(5227705343672L, jdTerm);
                elementPerihelion = 63367303240L + FixedMath.multiply(3607471880929L, jdTerm);
                elementMeanAnomaly = 147765686939L + FixedMath.multiply(46922854219487640L, jdTerm);
                break;
            case BODY_ID_5:
                elementA = 40961405124L + FixedMath.multiply(-12950614L, julianBase);
                elementE = 232575056L + FixedMath.multiply(-1578915L, julianBase);
                elementI = 10670674448L + FixedMath.multiply(26242250179L, jdTerm);
                elementNode = 488402377863L + FixedMath.multiply(-6833507716300L, jdTerm);
                elementPerihelion = 396992159406L + FixedMath.multiply(-8370418813500L, jdTerm);
                elementMeanAnomaly = 214509221021L + FixedMath.multiply(18902378488214324L, jdTerm);
                break;
            case BODY_ID_6:
                elementA = 129145214771L + FixedMath.multiply(-5377126L, julianBase);
                elementE = 36876031L + FixedMath.multiply(107804L, julianBase);
                elementI = 7598527291L + FixedMath.multiply(-15633680956L, jdTerm);
                elementNode = 565740350724L + FixedMath.multiply(-649613803519L, jdTerm);
                elementPerihelion = 193150477507L + FixedMath.multiply(-3626799233760L, jdTerm);
                elementMeanAnomaly = 1309449758053L + FixedMath.multiply(3377773636915036L, jdTerm);
                break;
            case BODY_ID_7:
                elementA = 82425850948L + FixedMath.multiply(6529424L, julianBase);
                elementE = 202583772L + FixedMath.multiply(-822485L, julianBase);
                elementI = 3306523522L + FixedMath.multiply(-8976481648L, jdTerm);
                elementNode = 318814906986L + FixedMath.multiply(7221558011494L, jdTerm);
                elementPerihelion = 734285819585L + FixedMath.multiply(5637402274038L, jdTerm);
                elementMeanAnomaly = 1345321969155L + FixedMath.multiply(6625192310567076L, jdTerm);
                break;
            case BODY_ID_8:
                elementA = 169572553468L + FixedMath.multiply(-3303344L, julianBase);
                elementE = 1068620763L + FixedMath.multiply(277670L, julianBase);
                elementI = 73623255646L + FixedMath.multiply(47545287967L, jdTerm);
                elementNode = 473749796285L + FixedMath.multiply(-160331129159L, jdTerm);
                elementPerihelion = 962359406321L + FixedMath.multiply(-568009424895L, jdTerm);
                elementMeanAnomaly = 1026191425022L + FixedMath.multiply(2245185134552679L, jdTerm);
                break;
            default:
                break;

        }
        // Turns the elements into lonTerm, latTerm, radius and vec; the periodic terms below then
        // adjust lonTerm and latTerm.
        computeOrbitMatrix();

        switch (planet) {
            case BODY_ID_4: {
                // The fields now hold this body's values, so BODY_ID_5's mean-anomaly difference
                // is rebuilt inline from the constants in its case. The shifts form small integer
                // multiples; for example, (x << 2) + x is 5x.
                meanAnom = meanAnomalyTerm;
                normArg = normalizeDegrees(214509221021L + FixedMath.multiply(18902378488214324L, jdTerm)
                        - (396992159406L + FixedMath.multiply(-8370418813500L, jdTerm)));
                lonTerm += FixedMath.multiply(-1425929141L, SkyCalc.sinDegrees(
                        (meanAnom << 1) - ((normArg << 2) + normArg) - 290339789210L));
                lonTerm += FixedMath.multiply(-240518168L, SkyCalc.sinDegrees(
                        meanAnom * 2 - normArg * 2 + 90194313216L));
                lonTerm += FixedMath.multiply(180388626L, SkyCalc.sinDegrees(
                        (meanAnom << 1) + meanAnom - ((normArg << 2) + normArg) + 90194313216L));
                lonTerm += FixedMath.multiply(-154618822L, SkyCalc.sinDegrees(
                        meanAnom - normArg * 2));
                lonTerm += FixedMath.multiply(94489281L, SkyCalc.cosDegrees(
                        meanAnom - normArg));
                lonTerm += FixedMath.multiply(98784248L, SkyCalc.sinDegrees(
                        (meanAnom * 2) - ((normArg << 1) + normArg) + 223338299392L));
                lonTerm += FixedMath.multiply(-68719476L, SkyCalc.sinDegrees(
                        meanAnom - ((normArg << 2) + normArg) - 296352743424L));
                break;
            }
            case BODY_ID_5: {
                // Mirror of the BODY_ID_4 case: normArg is BODY_ID_4's mean angle minus its
                // perihelion, rebuilt from the constants in that case. This is the only body that
                // also shifts latTerm.
                normArg = normalizeDegrees(147765686939L + FixedMath.multiply(46922854219487640L, jdTerm)
                        - (63367303240L + FixedMath.multiply(3607471880929L, jdTerm)));
                meanAnom = meanAnomalyTerm;
                lonTerm += FixedMath.multiply(3487513444L, SkyCalc.sinDegrees(
                        (normArg << 1) - ((meanAnom << 2) + meanAnom) - 290339789210L));
                lonTerm += FixedMath.multiply(-983547510L, SkyCalc.cosDegrees(
                        (normArg << 1) - (meanAnom << 2) - 8589934592L));
                lonTerm += FixedMath.multiply(511101108L, SkyCalc.sinDegrees(
                        normArg - (meanAnom << 1) - 12884901888L));
                lonTerm += FixedMath.multiply(197568496L, SkyCalc.sinDegrees(
                        (normArg << 1) - ((meanAnom * 2) + (meanAnom << 2)) - 296352743424L));
                lonTerm += FixedMath.multiply(60129542L, SkyCalc.sinDegrees(
                        normArg - ((meanAnom << 1) + meanAnom) + 137438953472L));
                latTerm += FixedMath.multiply(-85899345L, SkyCalc.cosDegrees(
                        (normArg << 1) - (meanAnom << 2) - 8589934592L));
                latTerm += FixedMath.multiply(77309411L, SkyCalc.sinDegrees(
                        (normArg * 2) - ((meanAnom * 2) + (meanAnom << 2)) - 210453397504L));
                break;
            }
            case BODY_ID_7: {
                // This body needs both other differences: normArg is BODY_ID_4's and normArg2 is
                // BODY_ID_5's, each rebuilt as in the cases above.
                normArg = normalizeDegrees(147765686939L + FixedMath.multiply(46922854219487640L, jdTerm)
                        - (63367303240L + FixedMath.multiply(3607471880929L, jdTerm)));
                normArg2 = normalizeDegrees(214509221021L + FixedMath.multiply(18902378488214324L, jdTerm)
                        - (396992159406L + FixedMath.multiply(-8370418813500L, jdTerm)));
                meanAnom = meanAnomalyTerm;
                lonTerm += FixedMath.multiply(171798692L, SkyCalc.sinDegrees(
                        normArg2 - meanAnom * 2 + 25769803776L));
                lonTerm += FixedMath.multiply(150323855L, SkyCalc.sinDegrees(
                        normArg2 - ((meanAnom * 2) + meanAnom) + 141733920768L));
                lonTerm += FixedMath.multiply(-64424508L, SkyCalc.sinDegrees(
                        normArg - meanAnom + 85899345920L));
                break;
            }
        }

        // The false flag adds the reference vector, so computeEpochTerms must have run for this
        // epoch.
        computePositions(false);
        computeEcliptic();

        if (withMagnitude) {
            // smaPlanet is the product of the two distances; its log gives the base magnitude and
            // its double is the cosine denominator.
            long smaPlanet = FixedMath.multiply(sunDistance, earthDistance);
            // Law of cosines with sides sunDistance, earthDistance and scaleFactor gives the
            // cosine of the angle between the first two; smaPlanet << 1 is
            // 2·sunDistance·earthDistance.
            long ratio = FixedMath.divide(
                    FixedMath.multiply(sunDistance, sunDistance)
                            + FixedMath.multiply(earthDistance, earthDistance)
                            - FixedMath.multiply(scaleFactor, scaleFactor),
                    smaPlanet << 1);
            // acos of the law-of-cosines ratio, in degrees; angleVal drives most of the per-body
            // terms below.
            long angleDeg = FixedMath.toDegrees(FixedMath.acos(ratio));
            long angleVal = angleDeg;
            // 5·log10 of the distance product is the shared part; each case adds its own constant
            // and angle terms.
            magnitude = FixedMath.log10(smaPlanet) * 5;

            switch (planet) {
                case BODY_ID_1:
                    // BODY_ID_1 and BODY_ID_2 use a cubic in angleVal/100; tCube << 1 is 2·t³
                    // without a multiply.
                    long t = angleVal / 100L;
                    long tSq = FixedMath.multiply(t, t);
                    long tCube = FixedMath.multiply(t, tSq);
                    magnitude = -1546188226L + magnitude + FixedMath.multiply(16320875725L, t) - FixedMath.multiply(11725260718L, tSq) + (tCube << 1);
                    break;

                case BODY_ID_2:
                    t = angleVal / 100L;
                    tSq = FixedMath.multiply(t, t);
                    tCube = FixedMath.multiply(t, tSq);
                    magnitude = -18425409699L + magnitude + FixedMath.multiply(386547057L, t) + FixedMath.multiply(10264971837L, tSq) - FixedMath.multiply(2791728742L, tCube);
                    break;

                case BODY_ID_3:
                    // BODY_ID_3, 4, 7 and 8 add a term linear in the angle, while BODY_ID_6 adds
                    // only a constant.
                    magnitude = -6528350289L + magnitude + FixedMath.multiply(68719477L, angleVal);
                    break;

                case BODY_ID_4: {

                    // Only this statement changes magnitude; the rest of the case fills
                    // coordinatesX and coordinatesY.
                    magnitude = -39728447487L + magnitude + FixedMath.multiply(21474836L, angleVal);
                    // diffAE is the raw, unreduced element difference, and term1 is a two-harmonic
                    // series in it.
                    diffAE = elementMeanAnomaly - elementPerihelion;
                    term1 = FixedMath.multiply(23858543329L, SkyCalc.sinDegrees(diffAE)) + FixedMath.multiply(721554506L, SkyCalc.sinDegrees(diffAE * 2));
                    // Longitude of vec, before the reference offset, in degrees.
                    long angleAux2 = FixedMath.atan2(vecY, vecX);
                    angleAux2 = FixedMath.toDegrees(angleAux2);
                    long corr = FixedMath.multiply(13400297964L, SkyCalc.sinDegrees(angleAux2 + 183824600269L))
                            - FixedMath.multiply(FixedMath.multiply(9534827397L, SkyCalc.sinDegrees(angleVal)), SkyCalc.cosDegrees(angleAux2 + 94489280512L))
                            - FixedMath.multiply(5583457485L, FixedMath.multiply(FixedMath.divide(sunDistance - earthDistance, earthDistance), SkyCalc.sinDegrees(angleAux2 - 431644213248L)));
                    // daysSinceJ2000 reduced by earthDistance/173.
                    long correctedTime = daysSinceJ2000 - earthDistance / 173L;
                    // base = angleVal − term1 is added to all four table angles, and correctedTime
                    // replaces daysSinceJ2000 in their rates.
                    long base = angleVal - term1;

                    timeTable[0] = 703545278359L + FixedMath.multiply(873621536272L, correctedTime) + base;
                    timeTable[1] = 1539376408429L + FixedMath.multiply(435044253241L, correctedTime) + base;
                    timeTable[2] = 24556905012L + FixedMath.multiply(215755611940L, correctedTime) + base;
                    timeTable[3] = 965548161840L + FixedMath.multiply(92290171357L, correctedTime) + base;
                    long angle7 = 1422407269089L + FixedMath.multiply(216081874836L, correctedTime);
                    long angle8 = 375594890035L + FixedMath.multiply(92639141745L, correctedTime);
                    // valueTable[0] and [1] are computed before any timeTable entry is corrected,
                    // so they use the uncorrected differences.
                    valueTable[0] = 25364788360L - FixedMath.multiply(104797202L, SkyCalc.cosDegrees(2L * (timeTable[0] - timeTable[1])));
                    valueTable[1] = 40358089694L - FixedMath.multiply(378816116L, SkyCalc.cosDegrees(2L * (timeTable[1] - timeTable[2])));
                    // Corrections run in index order, and each reads only its own and higher
                    // entries, so every one sees uncorrected values; correcting timeTable[1]
                    // before timeTable[0] would change timeTable[0]'s result.
                    timeTable[0] = timeTable[0] + FixedMath.multiply(2031519531L, SkyCalc.sinDegrees(2L * (timeTable[0] - timeTable[1])));
                    timeTable[1] = timeTable[1] + FixedMath.multiply(4574140170L, SkyCalc.sinDegrees(2L * (timeTable[1] - timeTable[2])));
                    timeTable[2] = timeTable[2] + FixedMath.multiply(708669604L, SkyCalc.sinDegrees(angle7));
                    timeTable[3] = timeTable[3] + FixedMath.multiply(3620657431L, SkyCalc.sinDegrees(angle8));
                    valueTable[2] = 64374258323L - FixedMath.multiply(92771294L, SkyCalc.cosDegrees(angle7));
                    valueTable[3] = 113226934334L - FixedMath.multiply(832794159L, SkyCalc.cosDegrees(angle8));

                    // Each entry becomes X = value·sin(angle) and Y = value·cos(angle)·sin(corr);
                    // only these four slots are written.
                    for (int i1 = 0; i1 < 4; i1++) {
                        coordinatesX[i1] = FixedMath.multiply(valueTable[i1], SkyCalc.sinDegrees(timeTable[i1]));
                        coordinatesY[i1] = FixedMath.multiply(valueTable[i1], FixedMath.multiply(SkyCalc.cosDegrees(timeTable[i1]), SkyCalc.sinDegrees(corr)));
                    }
                    break;
                }
                case BODY_ID_5: {
                    // c2 and c3 are angles quadratic in julianBase, used in the asin below.
                    long c2 = 120582134548L - FixedMath.multiply(55825985L, julianBase) + FixedMath.multiply(17180L, centuryTerm);
                    long c3 = 728033335045L + FixedMath.multiply(5990109283L, julianBase) + FixedMath.multiply(1769527L, centuryTerm);
                    // argA and argB are the longitude and latitude of the eq vector, and argB is
                    // folded the same way as declination.
                    long argA = FixedMath.atan2(eqY, eqX);
                    argA = FixedMath.toDegrees(argA);
                    long argB = FixedMath.atan2(eqZ, FixedMath.sqrt(FixedMath.multiply(eqX, eqX) + FixedMath.multiply(eqY, eqY)));
                    argB = FixedMath.toDegrees(argB);
                    if (argB >= 0xb400000000L) {
                        argB -= 1546188226560L;
                    }
                    // argC is |asin(sin c2·cos B·sin(A − c3) − cos c2·sin B)| in degrees, so it
                    // lies in [0°, 90°].
                    long argC = FixedMath.toDegrees(FixedMath.abs(FixedMath.asin(FixedMath.multiply(SkyCalc.sinDegrees(c2), FixedMath.multiply(SkyCalc.cosDegrees(argB), SkyCalc.sinDegrees(argA - c3)))
                            - FixedMath.multiply(SkyCalc.cosDegrees(c2), SkyCalc.sinDegrees(argB)))));
                    // Adds a linear angle term, a term in sin argC and a term in sin² argC.
                    magnitude = -38139309588L + magnitude + FixedMath.multiply(188978561L, angleVal) - FixedMath.multiply(11166914970L, SkyCalc.sinDegrees(argC)) + FixedMath.multiply(5368709120L, FixedMath.multiply(SkyCalc.sinDegrees(argC), SkyCalc.sinDegrees(argC)));
                    break;
                }

                case BODY_ID_6:
                    magnitude = -29506425323L + magnitude;
                    break;

                case BODY_ID_7:
                    magnitude = -30880814857L + magnitude + FixedMath.multiply(12025908L, angleVal);
                    break;

                case BODY_ID_8:
                    magnitude = -4337916968L + magnitude + FixedMath.multiply(176093659L, angleVal);
                    break;

                default:
                    break;
            }

        }
    }

    /**
     * Reads julianBase, centuryTerm and obliquity, so setupEpoch's assignments must come first; if
     * setupEpoch has never run, those static fields are still zero.
     */
    public static void computeEpochTerms() {
        // Sets the epoch vector reused by every planet: xTerm, yTerm, scaleFactor and
        // sunRightAscension/sunDeclination.
        lambdaOffset = 1204594273325L + FixedMath.multiply(154622129050673L, julianBase) + FixedMath.multiply(1302234L, centuryTerm);

        lambdaOffset = normalizeDegrees(lambdaOffset);
        // elementE here is the reference orbit's own eccentricity, and it overwrites the value a
        // previous body left.
        elementE = 71763037L - FixedMath.multiply(180548L, julianBase) - FixedMath.multiply(544L, centuryTerm);

        meanAnomalyTerm = 1535575834818L + FixedMath.multiply(154614743682609L, julianBase) - FixedMath.multiply(660136L, centuryTerm);

        meanAnomalyTerm = normalizeDegrees(meanAnomalyTerm);
        savedLongitude = meanAnomalyTerm;
        savedEpoch = lambdaOffset;
        // correction is a three-harmonic series in meanAnomalyTerm, and its first two coefficients
        // also drift with julianBase.
        correction = FixedMath.multiply(8223152975L - FixedMath.multiply(20688857L, julianBase) - FixedMath.multiply(60130L, centuryTerm), SkyCalc.sinDegrees(meanAnomalyTerm))
                + FixedMath.multiply(85869281L - FixedMath.multiply(433792L, julianBase), SkyCalc.sinDegrees(meanAnomalyTerm * 2))
                + FixedMath.multiply(1241246L, SkyCalc.sinDegrees((meanAnomalyTerm * 2) + meanAnomalyTerm));

        // The same correction shifts both the angle (sumTerm) and the anomaly (argumentTerm).
        sumTerm = lambdaOffset + correction;
        argumentTerm = meanAnomalyTerm + correction;
        // scaleFactor = k(1 − e²)/(1 + e·cos argumentTerm), with k the first constant; for e = 0
        // it reduces to k.
        scaleFactor = FixedMath.divide(
                FixedMath.multiply(4294971668L, 0x100000000L - FixedMath.multiply(elementE, elementE)),
                0x100000000L + FixedMath.multiply(elementE, SkyCalc.cosDegrees(argumentTerm)));

        // Polar to rectangular in the x-y plane, with z zero.
        xTerm = FixedMath.multiply(scaleFactor, SkyCalc.cosDegrees(sumTerm));

        yTerm = FixedMath.multiply(scaleFactor, SkyCalc.sinDegrees(sumTerm));
        // Rotating by obliquity with a zero z input reduces to rectY = y·cos ε and rectZ = y·sin
        // ε.
        tempX = xTerm;
        rectY = FixedMath.multiply(yTerm, SkyCalc.cosDegrees(obliquity));
        rectZ = FixedMath.multiply(yTerm, SkyCalc.sinDegrees(obliquity));
        SkyCalc.rightAscension = FixedMath.atan2(rectY, tempX);
        SkyCalc.declination = FixedMath.atan2(rectZ, FixedMath.sqrt(FixedMath.multiply(tempX, tempX) + FixedMath.multiply(rectY, rectY)));

        SkyCalc.rightAscension = FixedMath.toDegrees(SkyCalc.rightAscension) / 15L;

        SkyCalc.declination = FixedMath.toDegrees(SkyCalc.declination);
        if (SkyCalc.declination >= 0xb400000000L) {
            SkyCalc.declination -= 1546188226560L;
        }
        // rightAscension and declination are overwritten by each later body, so this result is kept
        // here for computeAngles.
        sunRightAscension = SkyCalc.rightAscension;
        sunDeclination = SkyCalc.declination;

        // sunDistance is zero because this path has no separate uncorrected vector.
        earthDistance = scaleFactor;
        sunDistance = 0L;
    }

    /**
     * Series for a body whose lonTerm, latTerm and radius are set directly, not through
     * computeOrbitMatrix.
     */
    public static void computeMoonTerms() {
        long normA;
        long normB;
        long twoB;

        // Each angle is a cubic in julianBase, with the cube term given as timeTerm divided by an
        // integer; lonTerm and meanAnomalyTerm are reduced just after, and normA and normB at
        // once.
        lonTerm = 937662003050L + FixedMath.multiply(2067029810516144L, julianBase) - FixedMath.multiply(6780035L, centuryTerm) + timeTerm / 538841L;

        lonTerm = normalizeDegrees(lonTerm);
        normA = normalizeDegrees(1279256834177L + FixedMath.multiply(1912407681461992L, julianBase)
                - FixedMath.multiply(8082699L, centuryTerm)
                + timeTerm / 545868L);
        meanAnomalyTerm = 579663373695L + FixedMath.multiply(2049553529624360L, julianBase)
                + FixedMath.multiply(37544027L, centuryTerm)
                + timeTerm / 69699L;

        meanAnomalyTerm = normalizeDegrees(meanAnomalyTerm);

        normB = normalizeDegrees(400599804288L + FixedMath.multiply(2075336862687186L, julianBase)
                - FixedMath.multiply(15693381L, centuryTerm)
                - timeTerm / 3526000L);

        // twoB is twice normA and appears in most of the terms below.
        twoB = normA << 1;

        // Seven-term sine series for longitude; the same argument forms come back in the latitude
        // and radius series.
        lonTerm += FixedMath.multiply(27010078662L, SkyCalc.sinDegrees(meanAnomalyTerm));
        lonTerm += FixedMath.multiply(5471904299L, SkyCalc.sinDegrees(twoB - meanAnomalyTerm));
        lonTerm += FixedMath.multiply(2827437100L, SkyCalc.sinDegrees(twoB));
        lonTerm += FixedMath.multiply(917482324L, SkyCalc.sinDegrees(meanAnomalyTerm << 1));
        lonTerm += FixedMath.multiply(-491052200L, SkyCalc.sinDegrees(normB << 1));
        lonTerm += FixedMath.multiply(252514012L, SkyCalc.sinDegrees(twoB - (meanAnomalyTerm * 2)));
        lonTerm += FixedMath.multiply(229016246L, SkyCalc.sinDegrees(twoB + meanAnomalyTerm));

        // latTerm starts fresh here instead of adding to an earlier value.
        latTerm = FixedMath.multiply(22025116280L, SkyCalc.sinDegrees(normB));
        latTerm += FixedMath.multiply(1205176413L, SkyCalc.sinDegrees(meanAnomalyTerm + normB));
        latTerm += FixedMath.multiply(1192682353L, SkyCalc.sinDegrees(meanAnomalyTerm - normB));
        latTerm += FixedMath.multiply(744047249L, SkyCalc.sinDegrees(twoB - normB));
        latTerm += FixedMath.multiply(237997023L, SkyCalc.sinDegrees(twoB - meanAnomalyTerm + normB));
        latTerm += FixedMath.multiply(198732432L, SkyCalc.sinDegrees(twoB - meanAnomalyTerm - normB));
        latTerm += FixedMath.multiply(139899970L, SkyCalc.sinDegrees(twoB + normB));

        // The radius is a base value plus four cosine terms.
        radius = 259255020138L;
        radius += FixedMath.multiply(-14077429622L, SkyCalc.cosDegrees(meanAnomalyTerm));
        radius += FixedMath.multiply(-2490939297L, SkyCalc.cosDegrees(twoB - meanAnomalyTerm));
        radius += FixedMath.multiply(-1990515477L, SkyCalc.cosDegrees(twoB));

        radius += FixedMath.multiply(165759968L, SkyCalc.cosDegrees(twoB - (meanAnomalyTerm << 1)));
        // Passing true leaves eq equal to vec with no xTerm/yTerm offset; the shift below then
        // corrects the rightAscension and declination that computeEcliptic produces.
        computePositions(true);
        computeEcliptic();

        // ratio falls as radius grows, and it scales the observer offset below.
        long ratio = FixedMath.divide(
                183114L,
                FixedMath.multiply(radius, 183117L)
        );

        // l2 is the latitude in radians less a term in sin of the doubled latitude; l3 is a
        // constant varied by cos of the doubled latitude.
        long normV = FixedMath.toRadians(observerLatitude);
        long l2 = normV - FixedMath.multiply(14422558L, FixedMath.sin(normV << 1));
        long l3 = 4287794701L + FixedMath.multiply(7172595L, FixedMath.cos(normV << 1));
        // The difference of two hour values times 15 gives degrees.
        long normT = FixedMath.toRadians(siderealTime * 15L - rightAscension * 15L);
        // do1 is the scaled offset; meanAnomalyTerm is reused to hold its sin(l2) component, so
        // its series value from above is lost.
        long do1 = FixedMath.multiply(l3, ratio);
        meanAnomalyTerm = FixedMath.multiply(FixedMath.sin(l2), do1);
        long do2 = FixedMath.multiply(FixedMath.cos(l2), do1);

        // rotResult = atan2(−do2·sin H, cos δ − do2·cos H), the shift in right ascension.
        long rotResult = FixedMath.atan2(
                FixedMath.multiply(-do2, FixedMath.sin(normT)),
                SkyCalc.cosDegrees(declination) - FixedMath.multiply(do2, FixedMath.cos(normT))
        );

        // Both arguments read the declination from computeEcliptic, because Java evaluates them
        // before the assignment.
        declination = FixedMath.atan2(
                FixedMath.multiply(SkyCalc.sinDegrees(declination) - meanAnomalyTerm, FixedMath.cos(rotResult)),
                SkyCalc.cosDegrees(declination) - FixedMath.multiply(do2, FixedMath.cos(normT))
        );

        // The result is normalized and then folded as in computeEcliptic; the right ascension step
        // below adds rotResult converted to hours and wraps the sum with FixedMath.modulo.
        declination = normalizeDegrees(FixedMath.toDegrees(declination));
        if (declination >= 0xb400000000L) {
            declination -= 1546188226560L;
        }

        // rotResult is the parallax shift in right ascension in radians; rightAscension is in hours.
        rightAscension = FixedMath.modulo(rightAscension + FixedMath.multiply(rotResult, 246083499208L) / 15L, 103079215104L);
    }

    /**
     * Reads sunRightAscension/sunDeclination from computeEpochTerms and rightAscension/declination
     * from the last body, so call it after both.
     */
    public static void computeAngles() {

        // Difference between the eq longitude and the reference-vector longitude, in degrees,
        // reduced with FixedMath.modulo.
        elongation = FixedMath.modulo(FixedMath.toDegrees(FixedMath.atan2(eqY, eqX)) - FixedMath.toDegrees(FixedMath.atan2(yTerm, xTerm)), 1546188226560L);
        // sinCosInt leaves its results in FixedMath.sinResult and cosResult, so each pair must be
        // read before the next call; the << 12 shifts them before 32.32 multiplication.
        FixedMath.sinCosInt(FixedMath.toRadians(sunDeclination));
        long cs1 = (long) FixedMath.sinResult << 12;
        long cs2 = (long) FixedMath.cosResult << 12;

        FixedMath.sinCosInt(FixedMath.toRadians(declination));
        long cs3 = (long) FixedMath.sinResult << 12;
        long cs4 = (long) FixedMath.cosResult << 12;

        // The argument is the right-ascension difference in hours times 15, which gives degrees.
        FixedMath.sinCosInt(FixedMath.toRadians((sunRightAscension - rightAscension) * 15L));
        long cs5 = (long) FixedMath.sinResult << 12;
        long cs6 = (long) FixedMath.cosResult << 12;

        // arg = sin δs·sin δ + cos δs·cos δ·cos Δα, the cosine of the separation between the two
        // directions.
        long arg = FixedMath.multiply(cs1, cs3) + FixedMath.multiply(cs2, FixedMath.multiply(cs4, cs6));


        long acosVal = FixedMath.acos(arg);


        long cosVal = FixedMath.cos(acosVal);


        // This is (1 − cos)/2, halved by the shift: a separation of 180° gives cos −1 and a result
        // of 1.0, 90° gives 0.5, and 0° gives 0.
        illuminatedFraction = (0x100000000L - cosVal) >>> 1;

        long denom = FixedMath.multiply(cs4, cs1) - FixedMath.multiply(cs3, FixedMath.multiply(cs2, cs6));
        // brightLimbAngle = atan2(cos δs·sin Δα, sin δs·cos δ − cos δs·sin δ·cos Δα), converted to
        // degrees next.
        brightLimbAngle = FixedMath.atan2(FixedMath.multiply(cs2, cs5), denom);


        brightLimbAngle = FixedMath.toDegrees(brightLimbAngle);
    }
}

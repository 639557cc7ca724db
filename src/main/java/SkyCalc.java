import java.util.Calendar;

// Fixed-point date, sidereal time and horizontal coordinate calculations.
// Angles and times are carried as longs with 32 fractional bits unless noted.

public class SkyCalc
{
    // dstEnabled - true to apply the time zone offset and daylight saving time to the system clock
    public static boolean dstEnabled           = true;

    public static short timeZoneOffset         = -8;	// time zone offset in hours
    public static short userOffset             = 0;	// arbitrary time offset in days
    /**
     * Treated as an angle in degrees by updateFromClock() and computeRiseAndSet().
     */
    public static long  observerLatitude       = 204368860501L;
    /**
     * Used in degrees. computeRiseAndSet() subtracts it from the right ascension, and
     * updateSiderealTime() adds it as hours.
     */
    public static long  observerLongitude      = -524630255205L;

    /**
     * updateFromClock() stores the cosine and sine of observerLatitude here, both cut from 32 to 20
     * fractional bits for the integer path in computeHorizontal().
     */
    private static int latitudeCosInt;		// cosine of observerLatitude (20-bit fraction)
    private static int latitudeSinInt;		// sine of observerLatitude (20-bit fraction)

    private static long latitudeCos;			// cosine of observerLatitude
    private static long latitudeSin;			// sine of observerLatitude

    private static long scaleCos;	// cosine of rotation times x scale
    private static long scaleSin;	// sine of rotation times y scale

    protected static long    siderealTime;	// local sidereal time in hours
    protected static long    greenwichSiderealTime;		// Greenwich sidereal time in hours
    protected static long    universalTime;     // hours since Universal midnight
    protected static long    daysSinceJ2000;// days since epoch J2000.0
    protected static long    centuries;     // Julian centuries since epoch J2000.0
    protected static long    julianDay;		// Julian Day
    protected static long    wholeJulianDay;   // whole part of julianDay
    public static boolean     usingClock  = true;	// true to read the system clock
    protected static long    savedJulianDay;	// date from last call to setFromCalendar()
    public static long    julianDayUtc;	// unadjusted date from last call to setFromCalendar()
    public static boolean dstActive;
    public static short dstRule;                // Daylight saving time rule
    public static final short RULE_NONE  = 0;
    public static final short RULE_NORTH = 1;
    public static final short RULE_SOUTH = 2;

    public static final long SUN_HORIZON        = -3578996247L;

    public static final long MOON_HORIZON       = 0x20000000L;
    public static final long STAR_HORIZON       = -2433957966L;

    protected static long riseTime, transitTime, settingTime;
    public static long    rightAscension, declination;	// position of the object
    public static long    elevation, azimuth; 	// Elevation and azimuth
    public static short    screenX, screenY;		// screen x/y 
    public static short    pixelX, pixelY;        // pixel x/y	
    private static long scale;		// plot radius scale factor
    private static long rotation;		// rotation angle in radians
    private static long xScale;		// cached x scaling factor
    private static long yScale;		// cached y scaling factor
    private static short offsetX;	// center offset x
    private static short offsetY;	// center offset y
    private static short width;		// drawing area width
    private static short height;	// drawing area height
    private static final short MAX_SIZE = 4000;
	
    // origin offset and extent set by setFixed()
    private static short originX;			
    private static short originY;
    private static short extentX;
    private static short extentY;
	
    /**
     * This field is static, so every SkyCalc shares it. The constructor taking a midlet also
     * resets rightAscension and declination to 0.
     */
    protected static picoSkyMIDlet    midlet;

    public SkyCalc()
    {
    }
    /* ........................................................................ *
     * SUBROUTINE SkyCalc                                                       *
     * ........................................................................ */
    // @param midlet - reference to the picoSkyMIDlet object.
    public SkyCalc( picoSkyMIDlet midlet )
    {
        // Save reference to main application class
        this.midlet = midlet;

        // Default object position.
        rightAscension = declination = 0L;
   }   
        /* ........................................................................ *
     * SkyCalc.setFixed() -                                                     *
     * ........................................................................ */        
	// @param p1x - x origin offset
	// @param p1y - y origin offset
	// @param p2x - x extent
	// @param p2y - y extent
    	public static void setFixed( short p1x, short p1y, short p2x, short p2y )
    	{
            // These are read only by setupTransform(), so changes take effect at its next call.
            originX = p1x;
            originY = p1y;
            extentX = p2x;
            extentY = p2y;
        }

    /* ........................................................................ *
     * SkyCalc.sinDegrees() - Sine of an angle given in degrees.                *
     * ........................................................................ */    
    protected static long sinDegrees( long deg )
    {
        return FixedMath.sin( FixedMath.multiply( 74961321L, deg ) );
    }
    
         /* ........................................................................ *
     * SkyCalc.cosDegrees() - Cosine of an angle given in degrees.              *
     * ........................................................................ */  
         protected static long cosDegrees( long deg )
    {      
        return FixedMath.cos( FixedMath.multiply( 74961321L, deg ) );
    }
    
             /* ........................................................................ *
     * SkyCalc.tanDegrees() - Tangent of an angle given in degrees.             *
     * ........................................................................ */ 
    protected static long tanDegrees( long deg )
    {  
        return FixedMath.tan( FixedMath.toRadians( deg ) );
    }

    /* .......................................................................... *
     * SkyCalc.computeSiderealTime() - Greenwich mean sidereal time in hours for  *
     *                             the given Julian day and Universal hours.      *
	 * .......................................................................... */ 
	   private static long computeSiderealTime( long julianDay, long universalTime )
	   {
            long thisCentury, t2, t3;

            // This is the same epoch as in setFromCalendar(). thisCentury is in centuries, and t2
            // and t3 are its square and cube for the polynomial.
            thisCentury = ( julianDay - 10529305599672320L ) / 36525L;
            t2 = FixedMath.multiply( thisCentury, thisCentury );
            t3 = FixedMath.multiply( t2, thisCentury );

        // 103079215104 is 24 in 32 fractional bits, so the sum wraps into one day of hours.
        return FixedMath.modulo( universalTime + 28765004697L
                    + FixedMath.multiply( 10308142000738L, thisCentury )
                    + FixedMath.multiply( 111077L, t2 )
                    - FixedMath.multiply( 26629L, t3 ),
                   103079215104L );
	     }

	/* .......................................................................... *
     * SkyCalc::UpdateSiderealTime() - local sidereal time from the Greenwich     *
     * sidereal time and observerLongitude, reduced to 0..24 hours.               *
     * .......................................................................... */                                         	
            private static void updateSiderealTime()
            {
                 // observerLongitude is in degrees. Dividing by 15 (64424509440 is 15 in 32 fractional
                 // bits) turns it into hours.
                 siderealTime = FixedMath.divide( observerLongitude, 64424509440L );
                 // Dividing by 24, dropping the whole part and multiplying back wraps the sum into
                 // 0..24 hours. For example, 25.5 hours becomes 1.5.
                 siderealTime = FixedMath.divide( greenwichSiderealTime + siderealTime, 103079215104L );
                 siderealTime = FixedMath.multiply( 103079215104L, ( siderealTime - FixedMath.floor( siderealTime ) ) );
            }
            
    /* ........................................................................ *
     * SkyCalc::JulianDayFromCalendar() - Julian Day of a date in a	*
     * Calendar object                                                        	*
     * ........................................................................ */ 
        private static long julianDayFromCalendar( Calendar cal )
        {
            int d, m, y;
            long fullYear;
            long d2, h;

            d = cal.get( Calendar.DATE );
            m = cal.get( Calendar.MONTH ) + 1;
            y = cal.get( Calendar.YEAR );

            // Each field is made fixed-point before dividing, so minutes and seconds keep their
            // fraction. For example, 18:30:00 gives h = 18.5 hours.
            h = FixedMath.intToHighWord( cal.get( Calendar.HOUR_OF_DAY ) )
                     + FixedMath.intToHighWord( cal.get( Calendar.MINUTE ) ) / 60L
                     + FixedMath.intToHighWord( cal.get( Calendar.SECOND ) ) / 3600L;

	    /* Integer Julian Day Number (noon), moved back half a day
               to the preceding midnight. */       
            fullYear = FixedMath.longToHighWord( (long) ( d - 32075 + ( 1461 * ( ( y + 4800 + ( ( m - 14 ) / 12 ) ) ) ) / 4
                         + ( 367 * ( m - 2 - ( m - 14 ) / 12 * 12 ) ) / 12
                         - (3 * ( ( y + 4900 + ( m - 14 ) / 12 ) / 100 ) ) / 4 ) );
	    // (m - 14) / 12 truncates toward zero, giving -1 for January and February and 0 otherwise,
	    // so those months count as the end of the prior year. Example: 1 January 2000 gives day
	    // number 2451545. Subtracting half a day gives 2451544.5 at midnight, then h / 24 adds the
	    // time of day.
	    d2 = fullYear - 0x0000000080000000L + ( h / 24L );
            
	    return d2;
	}

	/* .......................................................................... *
     * SkyCalc::calendarFromJulianDay() - Set a Calendar to a Julian Day.           *
     * .......................................................................... */ 
        public static void calendarFromJulianDay( long jdn, Calendar cal )
        {
            long jdn_frac, f2;
            int calyear, calmonth, calday, cal_alpha, cal_b;
            int cal_c, cal_d, cal_e;            

            // Adding half a day returns to the noon-based count, so intPart yields the whole day
            // number and jdn_frac the time since midnight.
            jdn += 0x0000000080000000L;
            calyear = FixedMath.intPart( jdn );
            jdn_frac = FixedMath.fracPart( jdn );
            
            // Day numbers below 2299161 skip the century correction applied in the else branch.
            if( calyear < 2299161 )
            {
                cal_alpha = calyear;
            }
            else
            {
                cal_alpha = FixedMath.intPart( FixedMath.divide( FixedMath.intToHighWord( calyear ) - 8019632728309760L, 156870459260928L ) );
                calyear = calyear + 1 + cal_alpha - ( cal_alpha / 4 );
            }
            
            calyear = calyear + 1524;
            cal_b = FixedMath.intPart( FixedMath.divide( FixedMath.intToHighWord( calyear ) - 524415506842L, 1568736804864L ) );
            cal_c = FixedMath.intPart( FixedMath.multiply( 1568736804864L, FixedMath.intToHighWord( cal_b ) ) );
            cal_d = FixedMath.intPart( FixedMath.divide( FixedMath.intToHighWord( calyear - cal_c ), 131426428754L ) );
            cal_e = FixedMath.intPart( FixedMath.multiply( 131426428754L, FixedMath.intToHighWord( cal_d ) ) );
            calday = calyear - cal_c - cal_e;
            
            cal.set( Calendar.DATE, calday );

            // cal_d values of 14 and 15 give January and February. Smaller values give month cal_d
            // - 1.
            if( cal_d < 14 )
            {
                calmonth = cal_d - 1;   
            }
            else
            {
                calmonth = cal_d - 13;
            }
            
            // A calmonth outside 1 to 12 leaves the month field unchanged.
            switch( calmonth )
            {
                case 1:
                    cal.set( Calendar.MONTH, Calendar.JANUARY );
                    break;
                    
                case 2:
                    cal.set( Calendar.MONTH, Calendar.FEBRUARY );
                    break;
                    
                case 3:
                    cal.set( Calendar.MONTH, Calendar.MARCH );
                    break;
                    
                case 4:
                    cal.set( Calendar.MONTH, Calendar.APRIL );
                    break;
                    
                case 5:
                    cal.set( Calendar.MONTH, Calendar.MAY );
                    break;
                    
                case 6:
                    cal.set( Calendar.MONTH, Calendar.JUNE );
                    break;
                    
                case 7:
                    cal.set( Calendar.MONTH, Calendar.JULY );
                    break;
                    
                case 8:
                    cal.set( Calendar.MONTH, Calendar.AUGUST );
                    break;
                    
                case 9:
                    cal.set( Calendar.MONTH, Calendar.SEPTEMBER );
                    break;
                    
                case 10:
                    cal.set( Calendar.MONTH, Calendar.OCTOBER );
                    break;
                    
                case 11:
                    cal.set( Calendar.MONTH, Calendar.NOVEMBER );
                    break;
                    
                case 12:
                    cal.set( Calendar.MONTH, Calendar.DECEMBER );
                    break;
            }
            
            // January and February take one year more than the other months for the same cal_b.
            if( calmonth > 2 )
            {
                calyear = cal_b - 4716;
            }
            else
            {
                calyear = cal_b - 4715;
            }
            
            cal.set( Calendar.YEAR, calyear );
            
            // Minutes use the fraction left after whole hours, and seconds the fraction left after
            // whole minutes (1440 per day). Example: jdn_frac 0.75 gives 18:00:00.
            cal.set( Calendar.HOUR_OF_DAY, FixedMath.intPart( 24L * jdn_frac ) );
            
            f2 = FixedMath.fracPart( 24L * jdn_frac );
            
            cal.set( Calendar.MINUTE, FixedMath.intPart( 60L * f2 ) );

            f2 = FixedMath.fracPart( 1440L * jdn_frac );
            
            cal.set( Calendar.SECOND, FixedMath.intPart( 60L * f2 ) );
            // dstStart and dstEnd also carry zero milliseconds, so comparisons depend only on
            // whole seconds.
            cal.set( Calendar.MILLISECOND, 0 );

        }

    /* .......................................................................... *
     * SkyCalc::computeDstBoundaries()                                           			*
     * .......................................................................... */ 

        private static void computeDstBoundaries()
    {
        int i;

        // dstStart and dstEnd take the year of nowCalendar, not of the system clock. The
        // comparison at the end is strict, so the exact 2 am instants count as outside DST.
        Calendar dstStart = Calendar.getInstance();
        Calendar dstEnd = Calendar.getInstance();
        Calendar nowCalendar = Calendar.getInstance();
        // dstActive is cleared before the RULE_NORTH conversion below, so toLocalJulianDay() there
        // adds only the standard time zone offset, never the extra DST hour.
        dstActive = false;     

	    // If DST is disabled, don't bother with the date calculations.
        	if( dstRule == RULE_NONE )
		    return;
        
	    // Convert the current date to a Calendar class
        switch( dstRule )
        {
                // RULE_NORTH compares in the time from toLocalJulianDay(). RULE_SOUTH uses
                // julianDay as it stands.
                case RULE_NORTH: 
                    calendarFromJulianDay( toLocalJulianDay( julianDay ), nowCalendar );
                    break;
                    
                case RULE_SOUTH: 
                    calendarFromJulianDay( julianDay, nowCalendar );
                    break;
        }
        dstStart.set( Calendar.YEAR, nowCalendar.get( Calendar.YEAR ) );
        dstEnd.set( Calendar.YEAR, nowCalendar.get( Calendar.YEAR ) );
	    
	    // DST starts at 2 am on the first Sunday of April (RULE_NORTH)
	    // or the last Sunday of March (RULE_SOUTH), and ends at 2 am
	    // on the last Sunday of October.
        
        i = 1;
       
        switch( dstRule )
        {
	    	case RULE_NORTH:
                    dstStart.set( Calendar.MONTH, Calendar.APRIL );
		    break;
            
	    	case RULE_SOUTH:
                    i = 31;
                    dstStart.set( Calendar.MONTH, Calendar.MARCH );
		    break;
        }
        
	dstStart.set( Calendar.DATE, i );
	dstStart.set( Calendar.HOUR_OF_DAY, 2 );
	dstStart.set( Calendar.MINUTE, 0 );
	dstStart.set( Calendar.SECOND, 0 );  
	dstStart.set( Calendar.MILLISECOND, 0 );

                
        switch( dstRule )
        {
                // Search forward for a Sunday. Start of DST.
	    	case RULE_NORTH:
                    // The i <= 30 bound stops the search at the 31st even if no Sunday has been
                    // found.
                    while( dstStart.get( Calendar.DAY_OF_WEEK ) != Calendar.SUNDAY  &&  i <= 30 )
                    {
                        i++;
                        dstStart.set( Calendar.DATE, i );
                    }
		    break;
           
                // Search backward for a Sunday. Start of DST.
	    	case RULE_SOUTH:
                    // The search stops once i falls below 1.
                    while( dstStart.get( Calendar.DAY_OF_WEEK ) != Calendar.SUNDAY  &&  i >= 1 )
                    {
                        i--;
                        dstStart.set( Calendar.DATE, i );
                    }
		    break;
        }

	//////////////////////////////////////////////////////////////////////
	
	i = 31;	   // Search backward from the last day of October

        dstEnd.set( Calendar.MONTH, Calendar.OCTOBER );
        dstEnd.set( Calendar.DATE, i );
        dstEnd.set( Calendar.HOUR_OF_DAY, 2 );
        dstEnd.set( Calendar.MINUTE, 0 );
        dstEnd.set( Calendar.SECOND, 0 );  
        dstEnd.set( Calendar.MILLISECOND, 0 );
    
        // Loop until the date found is a Sunday. End of DST.
        while( dstEnd.get( Calendar.DAY_OF_WEEK ) != Calendar.SUNDAY && i >= 1 )
        {
            i--;
            dstEnd.set( Calendar.DATE, i );
        }

	// If the current date is between start and end, DST is active.
        if( nowCalendar.after( dstStart ) &&  nowCalendar.before( dstEnd ) )
		dstActive = true;
        else
                dstActive = false;    

        dstStart = dstEnd = nowCalendar = null;
        
        // Last gasps...garbage collection time
        System.gc();
	}


    /* ........................................................................ *
     * SkyCalc::setFromCalendar() -  Set date and time.						*
     * ........................................................................ */ 
	public static void setFromCalendar( Calendar cal )
        {

            // Clearing usingClock makes later updateFromClock() calls reuse savedJulianDay instead
            // of reading the clock.
            usingClock = false;
            
            // Unlike updateFromClock(), this path applies the time zone and DST whatever
            // dstEnabled holds, and never adds userOffset.
            julianDay = julianDayFromCalendar( cal );
            julianDayUtc = julianDay;

            // Adjust Julian day for time zone offset.
            julianDay -= FixedMath.intToHighWord( timeZoneOffset ) / 24L;
 
            // If daylight saving time is active, further adjust the date back one hour
            computeDstBoundaries();
            // 178956971 is one hour as a fraction of a day in 32 fractional bits (2^32 / 24,
            // rounded).
            if( dstActive )
                julianDay -= 178956971L;
            
            // Saved after both adjustments, so updateFromClock() reuses it as is and must not
            // apply them again.
            savedJulianDay = julianDay;
            
            // Now, compute the date's position in sidereal time.  First,
            // compute the part of the date/time after Universal midnight.
            wholeJulianDay = FixedMath.floor( julianDay );
            // Julian days begin at noon, so the fraction of julianDay minus half a day is the time
            // since midnight. Times 24 gives hours. Example: julianDay 2451545.0 gives 12 hours.
            universalTime = FixedMath.fracPart( julianDay - 0x0000000080000000L ) * 24L;

            // The constant is the J2000.0 epoch day in the same 32-bit fixed point, so dividing
            // the difference by 36525 gives centuries.
            daysSinceJ2000 = julianDay - 10529305599672320L;
            centuries = daysSinceJ2000 / 36525L;  

            greenwichSiderealTime = computeSiderealTime( julianDay, universalTime );
            updateSiderealTime();
        }

    /* ........................................................................ *
     * SkyCalc::useCurrentTime() -                                              *
     * ........................................................................ */   
            public static void useCurrentTime()
            {
                usingClock = true;
                updateFromClock();
            }
           
    /* ........................................................................ *
     * SkyCalc::updateFromClock() - Set current time from the system clock      *
     * ........................................................................ */ 
        public static void updateFromClock()
	 {        
            // compute sin and cos of observerLatitude angle
            long epsilon;
            
                // latitudeCos, latitudeSin, latitudeCosInt and latitudeSinInt are set only here, so
                // this must run before computeHorizontal() or computeEquatorial(). A changed
                // observerLatitude takes effect at the next call.
                epsilon = FixedMath.toRadians( observerLatitude );        
                
                latitudeCos = FixedMath.cos( epsilon );
                latitudeSin = FixedMath.sin( epsilon );
                
                latitudeCosInt = (int)( latitudeCos >> 12 );
		latitudeSinInt = (int)( latitudeSin >> 12 );
                
            // If the system clock is used for the date/time, fetch it now and compute the
            // corresponding Julian day number.  We force date to be interpreted
            // as local time.
            if( usingClock )
            {            
                julianDay = julianDayFromCalendar( Calendar.getInstance() );
                
                // Last gasps...garbage collection time
                System.gc();
                
                // Time zone and DST apply only when dstEnabled is set. userOffset is added after
                // the DST check in any case, so it never moves the DST decision.
                if( dstEnabled )
                {
                    // Adjust Julian day for time zone offset.
                    julianDay -=  FixedMath.intToHighWord( timeZoneOffset ) / 24L;

                    // If daylight saving time is active, further adjust the date back one hour
                    computeDstBoundaries();
                    if( dstActive )
                        julianDay -= 178956971L;
                }
                julianDay += FixedMath.intToHighWord( userOffset );
            }
            else
            {
                //  Inhibit system clock inquiry and use previously saved date and time.
                julianDay = savedJulianDay;
            }

            // Run again once julianDay is final, so dstActive matches the date in use on both
            // paths; toLocalTime() and toLocalJulianDay() read it.
            computeDstBoundaries();
            // Now, compute the date's position in sidereal time.  First,
            // compute the part of the date/time after Universal midnight.

             wholeJulianDay = FixedMath.floor( julianDay );
             universalTime = FixedMath.fracPart( julianDay - 0x0000000080000000L ) * 24L;

            daysSinceJ2000 = julianDay - 10529305599672320L;
            centuries = daysSinceJ2000 / 36525L;                  

            greenwichSiderealTime = computeSiderealTime( julianDay, universalTime );
            updateSiderealTime();
	}
        
    
    /* .......................................................................... *
	 * SkyCalc::ComputeHorizontal() - Calculate azimuth and elevation for the     *
	 *                             observer's horizon with integer sine/cosine.   *
	 *                             Returns false if high is set and the result    *
	 *                             is below the horizon.                          *
	 * .......................................................................... */ 
        public static boolean computeHorizontal( boolean high )
        {
            long h, sph, cph, sh, ch, ddel, test, cel2;

            // Compute hour angle.
            h = siderealTime * 15L - rightAscension * 15L;
            
            // compute sine and cosine of declination.
            FixedMath.sinCosInt( ( 18301 * ( declination >> 12 ) ) >> 8 );
            // sinCosInt() returns through the shared sinResult and cosResult, so they are copied
            // before the next call overwrites them.
            sph = FixedMath.sinResult;
            cph = FixedMath.cosResult;
            
            // compute sine and cosine of hour angle.
            FixedMath.sinCosInt( ( 18301 * ( h >> 12 ) ) >> 8 );
            sh = FixedMath.sinResult;
            ch = FixedMath.cosResult;
            
            // compute elevation.
            cel2 = ( (long)cph * ch ) >> 20;
            // Each >> 20 drops the 20 fractional bits of one factor. test is the sine of the
            // elevation, checked before it is scaled up by 12 bits for asinInt().
            test = ( (long)latitudeCosInt * cel2 ) >> 20;
            test += ( (long)latitudeSinInt * sph ) >> 20;
            
            // Returning early leaves elevation and azimuth holding the values from the previous
            // call.
            if( high  &&   test < 0 )
                return false;
            
            elevation = FixedMath.asinInt( test << 12 );
            
            // compute azimuth.
            ddel = ( (long)sph << 12 ) - ( ( (long)latitudeSinInt * test ) >> 8 );
            azimuth = FixedMath.atan2Int( (-( cph * ( ( (long)latitudeCosInt * ( sh ) ) >> 20 ) ) ) >> 8, ddel );
            
            return true;
	}

        /* .......................................................................... *
         * SkyCalc::ComputeEquatorial() - calculate azimuth and elevation for the observer's	*
         *                             horizon using the star's position in the 	  *
         *                             celestial coordinates					  		  *
         * .......................................................................... */
        public static void computeEquatorial()
        {
            long lat, cph, sph, h, sh, ch, rhocp;
            
            lat = FixedMath.multiply( 74961321L, declination );
            
            sph = FixedMath.sin( lat );
            cph = FixedMath.cos( lat );
            
            h = FixedMath.multiply( 74961321L, siderealTime * 15L - rightAscension * 15L );
            
            sh = FixedMath.sin( h );
            ch = FixedMath.cos( h );
            
            // rhocp is the sine of the elevation, built from the cosine and sine of observerLatitude
            // in latitudeCos and latitudeSin. This full 32-bit path mirrors computeHorizontal()
            // without the horizon cutoff.
            rhocp = FixedMath.multiply( latitudeCos, FixedMath.multiply( cph, ch ) ) + FixedMath.multiply( latitudeSin, sph );
            
            elevation = FixedMath.asin( rhocp );
            
            azimuth = FixedMath.atan2( FixedMath.multiply( -cph, FixedMath.multiply( latitudeCos, sh ) ), sph - FixedMath.multiply( latitudeSin, rhocp ) );
            
        }
        
        /* .......................................................................... *
	 * SkyCalc::computeScreenCoords() -                                          *
	 * .......................................................................... */    
        public static void computeScreenCoords()
	{
            long k;
            int sx, sy;

            // distance from the zenith, pi/2 (20-bit fraction) minus elevation; kept in a long,
            // since below the horizon it passes the int range
            k = ( ( ( 1647099L - ( elevation >> 12 ) )
                            * ( scale >> 12 ) ) >> 20 );

            // k is the zenith distance times scale. Since scale maps pi/2 to MAX_SIZE / 2, an
            // object on the horizon lands 2000 units from the centre, and one at the zenith lands
            // at the centre.
            FixedMath.sinCosInt( 20239556557L - azimuth );

            sx = (int) ( (long)k * FixedMath.cosResult >> 40 );
            sy = (int) ( (long)k * FixedMath.sinResult >> 40 );

            // bounds check watch for overflow
            if ( sx < -2048 )
            {
                // Clamping to -2048..2047 keeps the result inside a signed 12-bit range, which
                // also fits a short.
                sx = -2048;
            }
            else if ( sx > 2047 )
            {
                sx = 2047;
            }
            if ( sy < -2048 )
            {
                sy = -2048;
            }
            else if ( sy > 2047 )
            {
                sy = 2047;
            }
            screenX = (short) sx;
            screenY = (short) sy;
	}
		
    /* .......................................................................... *
	 * SkyCalc::ComputeRotatedPoint() -                                          *
	 * .......................................................................... */       
        public static void computeRotatedPoint()
        {
            // scaleCos and scaleSin carry 20 fractional bits, so >> 20 leaves pixels.
            // setupTransform() must run first.
            int x = (int)( ( scaleCos * screenX - scaleSin * screenY ) >> 20 );
            int y = (int)( ( scaleSin * screenX  + scaleCos * screenY ) >> 20 );
            pixelX = (short)( x + offsetX );
            pixelY = (short)( y + offsetY );
	}

        public static long toLocalTime( long julian )
        {
            // The hour offset is shifted into 32 fractional bits, and DST adds one more hour. The
            // sum wraps into 0..24 hours; for example, 23 h with offset 2 gives 1 h.
            long tzoffset = ( (long)timeZoneOffset ) << 32;
            
            if( dstActive )
            {
                tzoffset += 0x0000000100000000L;
            }
            
            return FixedMath.modulo( julian + tzoffset, 103079215104L );
        }
        
        public static long toLocalJulianDay( long julian )
        {
            long tzoffset = ( (long)timeZoneOffset ) << 32;
            
            if( dstActive )
            {
                tzoffset += 0x0000000100000000L;
            }
            
            // Dividing the hour offset by 24 turns it into days. An offset of -8 without DST takes
            // one third of a day off julian.
            return julian + tzoffset / 24L;
        }
                
    /* .......................................................................... *
     * SkyCalc::computeRiseAndSet() - compute the times at which the object       *
     *         crosses the given altitude (riseTime, settingTime) and its transit *
     *         (transitTime).                                                     *
     *         Returns false if the object does not reach that altitude.          *
     * @param diff - altitude angle in degrees                                    *
     * .......................................................................... */ 
        public static boolean computeRiseAndSet( long diff )
        {
                long cosH, eh1, rar, transit;


                cosH = FixedMath.divide( ( sinDegrees( diff ) - FixedMath.multiply( sinDegrees( observerLatitude ), sinDegrees( declination ) ) ),
                                ( ( FixedMath.multiply( cosDegrees( observerLatitude ), cosDegrees( declination ) ) ) ) );
            
                // Only values strictly between -1 and 1 give a crossing. Outside that range, the
                // object stays on one side of the altitude all day and riseTime, transitTime and
                // settingTime keep their old values.
                if( cosH > -0x00000000FFFFFFFFL  &&  cosH < 0x0000000100000000L )
                {
                    // eh1 is half the arc beyond the altitude in degrees; dividing by 360 makes it
                    // a fraction of a day. Example: eh1 of 90 puts riseTime 6 hours before
                    // transitTime and settingTime 6 hours after.
                    eh1 = FixedMath.toDegrees( FixedMath.acos( cosH ) );
                    // Zero hours gives the sidereal time at Universal midnight (julianDay less
                    // universalTime), turned into degrees by * 15.
                    rar = computeSiderealTime( julianDay - universalTime / 24L, 0L ) * 15L;

                    // transit is a fraction of a day in 0..1. riseTime, transitTime and settingTime
                    // become hours after multiplying by 24.
                    transit = FixedMath.modulo( ( rightAscension * 15L - observerLongitude - rar ) / 360L, 0x0000000100000000L );

                    riseTime = 24L * FixedMath.modulo( transit - eh1 / 360L, 0x0000000100000000L );

                    transitTime = 24L * transit;

                    settingTime = 24L * FixedMath.modulo( transit + eh1 / 360L, 0x0000000100000000L );

                    return true;
                }
                else
                   return false;
	}
        
    // .......................................................................... 
    //	SkyCalc.setupTransform() -                                             
    //     precompute the offsets, scales and rotation for screen plotting      
    //                                                                          
    // .......................................................................... 
        public static void setupTransform
        (
            short width,	    // face width
            short height,	    // face height
            long    theta 	    // rotation angle in degrees
        )
	{
            int a0 = 0;
            int a1 = 0;
            int w0;
            int h0;
            
            rotation = FixedMath.toRadians( theta );
            w0 = width;
            h0 = height;
            // The drawing area is made square from the shorter side and centred along the longer
            // one. Example: width 240 and height 320 give a 240 by 240 area with offsetY 40.
            if ( w0 < h0 )
            {
                a1 += ( h0 - w0 ) / 2;
                h0 = w0 + a1;
            }
            else
            {
                a0 += ( w0 - h0 ) / 2;
                w0 = h0 + a0;
            }
            
            // precompute offsetX, offsetY, xScale, and yScale
            offsetX = (short)a0;
            offsetY = (short)a1;
            SkyCalc.width = (short)( w0 - a0 );
            SkyCalc.height = (short)( h0 - a1 );
            scale = FixedMath.divide( FixedMath.intToHighWord( MAX_SIZE >> 1 ), 6746518852L  ); // ( MAX_SIZE / 2 ) / ( pi / 2 )
            // setFixed() must run first with nonzero extents, since extentX and extentY are the
            // divisors here.
            xScale = FixedMath.divide( FixedMath.intToHighWord( SkyCalc.width ), FixedMath.intToHighWord( extentX ) );
            yScale = FixedMath.divide( FixedMath.intToHighWord( SkyCalc.height ), FixedMath.intToHighWord( extentY ) );
            FixedMath.sinCosInt( rotation );
            scaleCos = ( FixedMath.multiply( FixedMath.cos( rotation ), xScale ) >> 12 );
            scaleSin = ( FixedMath.multiply( FixedMath.sin( rotation ), yScale ) >> 12 );
            // With no rotation, a screen point equal to (originX, originY) lands at the square's
            // corner (a0, a1).
            offsetX -= FixedMath.intPart( originX * xScale );
            offsetY -= FixedMath.intPart( originY * yScale );
	}		
           
    
}

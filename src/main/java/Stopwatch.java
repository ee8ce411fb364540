/**
 * Measures the time elapsed since the last restart.
 */
public final class Stopwatch
{
    private long startTime;
    public final void restart()
    {
        // Must be called before elapsedMillis gives a meaningful value.
        startTime = Clock.now();
    }
    public final int elapsedMillis()
    {
        // Cast to int, so it overflows after about 24 days.
        return (int)( Clock.now() - startTime );
    }
    /**
     * Sleeps only what remains from the stopwatch count.
     */
    public final void sleepRemaining( long totalTime )
    {
        // Returns at once if totalTime has already passed; an interrupt ends the sleep early.
        if( ( totalTime -= elapsedMillis() ) > 0 )
            try
            {
                Thread.sleep( totalTime );
            }
            catch( Exception e )
            {
            }
    }
}

package kohler.oncue.parameter;

import java.util.concurrent.TimeUnit;

import kohler.power.respondprocessor.ParameterFromDevice;

/**
 * Tracks the latest value and the last reported value of one parameter. reported starts null, so
 * the first call reports unless the value equals null.
 */
public class ParameterItem {
    ParameterFromDevice reported;
    ParameterFromDevice last;
    long lastReportTime;
     
    public ParameterItem(ParameterFromDevice last) {
        this.last = last;
        lastReportTime = System.nanoTime();
    }
    
    public ParameterFromDevice getLast() {
        return last;
    }
    
    //update the last known value
    public boolean setLast(ParameterFromDevice last) {
        boolean rv = !this.last.equals(last);
        this.last = last;
        return rv;
    }
    
    //just returns the last set last value.  Will return null if the value is the same as the reported.
    public ParameterFromDevice getParameterToReport(int spanBetweenReports) {
        if(last.valueEquals(reported)) {
            return null;
        }
        else {
            long currentTime = System.nanoTime();
            //parameter 1471 is reported without waiting for the span between reports
            if(last.getParameterId() != 1471 && currentTime < lastReportTime + TimeUnit.MILLISECONDS.toNanos(spanBetweenReports)) {
                return null;
            }
            //set value to reported and then return value so last can be set later
            reported = last;
            lastReportTime = System.nanoTime();
            return reported;
        }
    }
    
}

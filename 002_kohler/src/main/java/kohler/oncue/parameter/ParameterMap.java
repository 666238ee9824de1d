package kohler.oncue.parameter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import kohler.oncue.IDevice;
import kohler.oncue.Identifiers;
import kohler.oncue.midtierservice.datacarrier.IDataCarrier;
import kohler.oncue.midtierservice.datacarrier.ParameterCarrier;
import kohler.power.respondprocessor.ParameterFromDevice;

/**
 * Represents a pdi map.  Or the current state of a generators parameters.
 */
public class ParameterMap {
    
    /**
     * Milliseconds between reports: 7500 while the genset is idle, off, shut down or in standby,
     * otherwise 0.
     */
    int spanBetweenReports;
    final Map<Integer, ParameterItem> parameters;
    final List<Integer> changedParameters;
    final int MaxSpanBetweenReports = 7500;
    
    /**
     * initialCapacity only sizes the map at first; it grows as parameters arrive.
     */
    public ParameterMap(int initialCapacity) {
        parameters = new HashMap<>(initialCapacity);
        changedParameters = new LinkedList<>();
        spanBetweenReports = MaxSpanBetweenReports;
    }
    
    //flushes the list of changed parameters that will be filtered down to the last reported value and then only reported if the value changed.
    //a parameter is marked as changed when the value sent from the generator is different than the last know value.
    //the last known value can be different than to last reported value
    private synchronized List<Integer> getChangedParametersAndFlush() {
        List<Integer> deepCopy = new ArrayList<>(changedParameters.size());
        for (int i = 0; i < changedParameters.size(); i++) {
            deepCopy.add(changedParameters.get(i));
        }
        changedParameters.clear();
        return deepCopy;
    }
    
    public synchronized void clear() {
        parameters.clear();
        changedParameters.clear();
    }
    
    public int parameterCount() {
        return parameters.size();
    }
    
    //update the last known value and check if last and reported are different so they can be marked as changed and reported later.
    public synchronized void update(ParameterFromDevice parameter) {
        Integer pid = parameter.getParameterId();
        if(parameters.containsKey(pid)) {
            if(parameters.get(pid).setLast(parameter) && !changedParameters.contains(pid)) {
                changedParameters.add(pid);
            }
        }
        else {
            parameters.put(pid, new ParameterItem(parameter));
            changedParameters.add(pid);
        }
        //report without delay while the genset is not idle, off, shut down or in standby
        if(Identifiers.PDI_ID.GensetState.equals(pid)) {
            if(Identifiers.GensetState.Idle.equals(parameter.getValue())
                    || Identifiers.GensetState.Off.equals(parameter.getValue())
                    || Identifiers.GensetState.Shutdown.equals(parameter.getValue())
                    || Identifiers.GensetState.Standby.equals(parameter.getValue())
                    ) {
                spanBetweenReports = MaxSpanBetweenReports;
            }
            else {
                spanBetweenReports = 0;
            }
        }
    }
    
    /**
     * Takes and clears the changed list, then reports only the items whose value and timing allow
     * it.
     */
    public Collection<IDataCarrier> getParametersToReport(IDevice device) {
        Collection<IDataCarrier> rv = new ArrayList<>();
        List<Integer> changes = getChangedParametersAndFlush();
        for(Iterator<Integer> it = changes.iterator(); it.hasNext();) {
            Integer pid = it.next();
            ParameterFromDevice value = parameters.get(pid).getParameterToReport(spanBetweenReports);
            if(null != value) {
                try {
                    rv.add(new ParameterCarrier(device, value));
                } catch (UnsupportedEncodingException ex) {
                    Logger.getLogger(ParameterMap.class.getName()).log(Level.WARNING, null, ex);
                }
                it.remove();
            }
        }
        // what may not be reported yet waits for a later call
        synchronized (this) {
            for (Integer pid : changes) {
                if (!changedParameters.contains(pid)) {
                    changedParameters.add(pid);
                }
            }
        }
        return rv;
    }
    
    /**
     * Returns copies built from the last values, so callers do not share the stored objects.
     */
    public synchronized List<ParameterFromDevice> getParameters() {
        List<ParameterFromDevice> params = new ArrayList<>(parameters.size());
        for(ParameterItem parameterItem : parameters.values()) {
            params.add(new ParameterFromDevice(parameterItem.last.getParameterId(), parameterItem.last.getQuality(), parameterItem.last.getValue()));
        }
        return params;
    }
    
    public boolean containsKey(Integer parameterId) {
        return parameters.containsKey(parameterId);
    }
    
    public ParameterItem get(Integer parameterId) {
        return parameters.get(parameterId);
    }
    
}

/*
 * Holds one service request as three int identifiers plus optional short, int, long and byte-array
 * parameters. All fields are final, set once by the constructor and returned by getters.
 */
package kohler.oncue.midtierservice;

public class ServiceRequest 
{
    private final int requestId;
    private final int deviceId;
    private final int serviceId;
    /**
     * The boxed types let each parameter be absent (null), unlike the three primitive identifiers,
     * which always carry a value.
     */
    private final Short shortParameter;
    private final Integer integerParameter;
    private final Long longParameter;
    private final byte[] bytesParameter;
    
    /**
     * No checks are made, so null, zero, negative or empty values are kept exactly as passed.
     */
    public ServiceRequest(int requestId, int deviceId, int serviceId, Short shortParameter, Integer integerParameter, Long longParameter, byte[] bytesParameter)
    {
        this.requestId = requestId;        
        this.deviceId = deviceId;
        this.serviceId = serviceId;
        this.shortParameter = shortParameter;
        this.integerParameter = integerParameter;
        this.longParameter = longParameter;
        this.bytesParameter = bytesParameter;        
    }

    /**
     * @return the requestId
     */
    public int getRequestId()
    {
        return this.requestId;
    }

    /**
     * @return the deviceId
     */
    public int getDeviceId()
    {
        return this.deviceId;
    }

    /**
     * @return the serviceId
     */
    public int getServiceId()
    {
        return this.serviceId;
    }

    /**
     * @return the shortParameter
     */
    public Short getShortParameter()
    {
        // Yields null when constructed without this parameter; unboxing it directly to short then
        // throws NullPointerException.
        return this.shortParameter;
    }

    /**
     * @return the integerParameter
     */
    public Integer getIntegerParameter()
    {
        return this.integerParameter;
    }

    /**
     * @return the longParameter
     */
    public Long getLongParameter()
    {
        return this.longParameter;
    }

    /**
     * @return the bytesParameter
     */
    public byte[] getBytesParameter()
    {
        return this.bytesParameter;
    }        
}

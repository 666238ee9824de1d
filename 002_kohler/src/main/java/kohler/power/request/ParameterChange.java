/*
 * Value object for one parameter write. It holds the request id it answers to, the parameter id
 * and the raw bytes. It can serialise itself into a shared buffer and carries the result id
 * reported back for it. Each constructor rejects a null parameter id with
 * RequestConstructionInvalidShortParameter before assigning fields.
 */
package kohler.power.request;

import exception.SendRequestException;

import io.netty.buffer.ByteBuf;

import kohler.oncue.Identifiers;
import kohler.oncue.midtierservice.ServiceRequest;

public class ParameterChange {

    /**
     * Each change keeps its own request id, so one batched SetParametersRequest can report
     * separate results per caller.
     */
    final int requestId;
    final int parameterId;
    final byte[] data;
    /**
     * Stays 0 until setResultId is called.
     */
    private short resultId;


    public ParameterChange(ServiceRequest serviceRequest) throws SendRequestException {
        if (null == serviceRequest.getShortParameter()) {
            throw new SendRequestException(Identifiers.HostError.RequestConstructionInvalidShortParameter);
        }
        this.requestId = serviceRequest.getRequestId();
        this.parameterId = serviceRequest.getShortParameter();
        this.data = serviceRequest.getBytesParameter();
    }

    public ParameterChange(int requestId, Integer parameterId, byte[] data) throws SendRequestException {
        if (null == parameterId) {
            throw new SendRequestException(Identifiers.HostError.RequestConstructionInvalidShortParameter);
        }
        this.requestId = requestId;
        this.parameterId = parameterId;
        this.data = data;
    }

    public ParameterChange(int requestId, Short parameterId, byte[] data) throws SendRequestException {
        if (null == parameterId) {
            throw new SendRequestException(Identifiers.HostError.RequestConstructionInvalidShortParameter);
        }
        this.requestId = requestId;
        this.parameterId = parameterId;
        this.data = data;
    }

    /**
     * Writes a 16-bit parameter id, a 32-bit byte count, then the bytes. Its length must match
     * getSize, which SetParametersRequest uses to size the buffer.
     */
    public void encode(ByteBuf buffer) {
        buffer.writeShort(parameterId);
        buffer.writeInt(this.data.length);
        buffer.writeBytes(data);
    }

    public int getParameterId() {
        return this.parameterId;
    }

    public byte[] getData() {
        return this.data;
    }

    public short getResultId() {
        return resultId;
    }

    public void setResultId(short resultId) {
        this.resultId = resultId;
    }

    public int getRequestId() {
        return requestId;
    }

    /**
     * Encoded length: 2 for the id plus 4 for the length plus the data. For example, 3 data bytes
     * give 9.
     */
    public int getSize() {
        int size = 0;
        size += 2;
        size+=4;
        size += this.data.length;
        return size;
    }
}

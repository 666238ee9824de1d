/*
 * Holds a result id and its payload buffer, along with a slot for a decoded form set by whatever
 * decodes it. It also keeps a list of extra responds attached through addHitchhikedRespond.
 */
package kohler.oncue;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class Respond {
	private Short resultId;
	private Date respondReceiveDateTime;
	private ByteBuf buffer;
	protected Object translatedRespond;
	protected List<Respond> hitchhikedResponds;
	
	public Respond(Short resultId, ByteBuf buffer) {
		this.resultId = resultId;
		this.buffer = buffer;
		this.hitchhikedResponds = new ArrayList<Respond>();
	}
	
	public Date getRespondReceiveDateTime() {
		// The time is fixed on the first call, not at construction, so it records when the respond
		// was first asked for its time.
		if(null == this.respondReceiveDateTime){
			this.respondReceiveDateTime = new Date();
		}
		return this.respondReceiveDateTime;
	}
	
	public ByteBuf getBuffer() {
		return buffer;
	}
	
	public Short getResultId() {
		return resultId;
	}

	public Object getDecodedRespond() {
		return this.translatedRespond;
	}
	
	public void setDecodedRespond(Object decodedRespond){
		this.translatedRespond = decodedRespond;
	}

	public Iterator<Respond> getHitchhikedRespondIterator() {
		return this.hitchhikedResponds.iterator();
	}
	
	public void addHitchhikedRespond(Respond hiker) {
		hitchhikedResponds.add(hiker);
	}
}

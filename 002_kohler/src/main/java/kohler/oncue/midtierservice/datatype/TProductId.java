/*
 * Translates a product identifier from its 4-byte little-endian form into another id through a
 * lookup map. The map is deserialized once, when the class loads, from a resource named relative
 * to the package of _PdiCodeGenerator. generateCodde rebuilds the map from the products table,
 * replaces the in-memory copy and serializes it to the resource path under src/main/resources/pdi.
 * toString returns null when the size is wrong or no entry matches.
 */
package kohler.oncue.midtierservice.datatype;

import exception.SendRequestException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Map;

import kohler.oncue.Identifiers;
import kohler.oncue.midtierservice.ADataBaseConnection;

import pdi._PdiCodeGenerator;

public class TProductId implements IDataType {
	/**
	 * Keys are pdiid column values and values are id column values.
	 */
	protected static Map<Integer, Integer> productPdiIdMapToId;

	static{
		try {
			InputStream is = _PdiCodeGenerator.class.getResourceAsStream("productIdMap.pdi");
			ObjectInputStream input = new ObjectInputStream(is);

			productPdiIdMapToId = (Map<Integer, Integer>) input.readObject();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean generateCodde() {
		try (PreparedStatement statement = ADataBaseConnection.getMyConnection(1).prepareStatement(
					"SELECT id, pdiid FROM products"); ResultSet rs = statement.executeQuery()) {

			productPdiIdMapToId = new Hashtable<Integer, Integer>();

			while(rs.next()) {
				int id = rs.getInt("id");
				// The short cast keeps the low 16 bits as a signed value, so a pdiid of 40000 is
				// stored under key -25536; duplicate keys keep the last row read.
				int pdiId = (short)rs.getInt("pdiid");

				productPdiIdMapToId.put(pdiId, id);
			}

			FileOutputStream fout = new FileOutputStream("src/main/resources/pdi/productIdMap.pdi");
			ObjectOutputStream oos = new ObjectOutputStream(fout);
			oos.writeObject(productPdiIdMapToId);

			oos.close();

			return true;
		} catch (Exception ex) {
			ex.printStackTrace();

			return false;
		}
	}

	@Override
	public String toString(byte[] bytes, int divider) {
		if (bytes.length == 4) {
			int pdiid = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
			
			Integer id = productPdiIdMapToId.get(pdiid);
			
			if (null != id) 
				return id.toString();
		}
		
		return null;
	}

	@Override
	public byte[] toBytes(String strValue, int divider) throws SendRequestException {
		throw new SendRequestException(Identifiers.HostError.ToBytesOfDataTypeNotSupportedYet);
	}
}

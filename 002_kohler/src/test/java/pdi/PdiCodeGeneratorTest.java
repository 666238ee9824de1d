/*
 * Runs _PdiCodeGenerator against the database and reads back the two serialized maps it writes
 * under src/main/resources/pdi. One holds parameter definitions by parameter number, the other a
 * product map. The path is relative, so the project directory must be the working directory.
 */
package pdi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Map;

import kohler.oncue.midtierservice.ADataBaseConnection;

import org.junit.jupiter.api.Test;

/**
 * Parameter definitions: the two resources are written from the database.
 */
class PdiCodeGeneratorTest {

    static Object read(String file) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream("src/main/resources/pdi/" + file))) {
            return in.readObject();
        }
    }

    @Test
    void writesParameterDefinitionsAndProductMap() throws Exception {
        _PdiCodeGenerator.main(new String[0]);
        // Parameter number 1421 maps to definition id 104, the id the link tests query.
        Map<Integer, ADataBaseConnection.PdiType> parameters = (Map<Integer, ADataBaseConnection.PdiType>) read("parameter.pdi");
        assertEquals("Genset Serial Number", parameters.get(1421).getDisplayName());
        assertEquals(104, parameters.get(1421).getId());
        // Four little-endian bytes of 15 show as 1.5, so parameter 1504 has divider 10.
        assertEquals("1.5", parameters.get(1504).toString(new byte[] {15, 0, 0, 0}));
        Map<Integer, Integer> products = (Map<Integer, Integer>) read("productIdMap.pdi");
        // Product 70 maps to 10.
        assertEquals(10, products.get(70));
    }
}

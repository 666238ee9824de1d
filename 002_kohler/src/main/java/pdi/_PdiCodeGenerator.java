/*
 * Runs two static code-generation steps in order, first Device, then TProductId.
 */
package pdi;

import kohler.oncue.midtierservice.datatype.TProductId;

import localService.Device;

public class _PdiCodeGenerator
{
    public static void main(String args[])
    {
        Device.generateCode();
        TProductId.generateCodde();
    }
}

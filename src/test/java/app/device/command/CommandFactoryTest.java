/*
 * Asks CommandFactory for a command for each listed type id and checks that the type comes back
 * unchanged and which class answers for several ids. It also checks that a VV310 patch gets a
 * different status command, and that an unknown id yields null together with an error.
 */
package app.device.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.device.command2.OperateCommand;
import app.device.command2.PatchStatusCommand;
import app.device.command2.TimeCommand;
import app.protocol.vv310.PatchStatusQuery;

import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.CommandFactory;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceModel;

import org.junit.Test;

/** Every command type the app sends is built, by the patch's model; an unknown type is an error. */
public class CommandFactoryTest {

    @Test
    public void eachTypeGetsItsCommand() {
        CommandFactory factory = new CommandFactory();
        Device vv330 = new Device("C8:FD:19:00:00:05", "VV330_0005", -40);
        CommandFramesTest.Result result = new CommandFramesTest.Result();
        int[] types = {1001, 1002, 1003, 1004, 1005, 1006, 1007, 1009, 1010, 1011, 1012, 1013, 1014, 1015, 1016,
                1017, 1018, 2001, 2002, 2003, 2004, 2005, 2006, 2007, 2008, 2009, 2010, 2011, 2012};
        for (int type : types) {
            // Each request carries only its type; the shared Result collects any error the factory
            // reports.
            RealCommand command = factory.createCommand(vv330, new CommandRequest.Builder().setType(type).build(), result);
            assertEquals(type, command.getType());
        }
        assertEquals(RecordInfoCommand.class, build(factory, vv330, 1001).getClass());
        assertEquals(SyncCommand.class, build(factory, vv330, 1004).getClass());
        assertEquals(SignatureCommand.class, build(factory, vv330, 2007).getClass());
        assertEquals(TimeCommand.class, build(factory, vv330, 1006).getClass());
        assertEquals(OperateCommand.class, build(factory, vv330, 2001).getClass());
        assertEquals(PatchStatusCommand.class, build(factory, vv330, 1017).getClass());

        // This device differs from the first only in address and name, and the model read from it
        // is VV310, which changes the class built for 1017.
        Device vv310 = new Device("C8:FD:19:00:00:06", "VV310_0006", -40);
        assertEquals(DeviceModel.VV310, vv310.getModel());
        assertEquals(PatchStatusQuery.class, build(factory, vv310, 1017).getClass());

        // 1999 is not among the ids above, so the factory returns no command and reports
        // ERROR_UNSUPPORTED_TYPE through the callback.
        assertNull(factory.createCommand(vv330, new CommandRequest.Builder().setType(1999).build(), result));
        assertEquals(CommandFactory.ERROR_UNSUPPORTED_TYPE, result.code);
    }

    static RealCommand build(CommandFactory factory, Device device, int type) {
        // A fresh Result for each call keeps these lookups from touching the shared one that is
        // checked at the end.
        return factory.createCommand(device, new CommandRequest.Builder().setType(type).build(), new CommandFramesTest.Result());
    }
}

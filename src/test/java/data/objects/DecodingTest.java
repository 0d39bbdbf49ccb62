/*
 * Checks how data objects decode DATA messages field by field. decodeFields takes the field's
 * bytes, the message kind and the field id, and builds or updates nested objects and lists; with
 * GET_REF_OBJECT and null data it returns the child that already exists. A truncated message, a
 * reference to an absent object and the other cases passed to assertInvalid are expected to raise
 * SSACommException with code 13.
 */
package data.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import comm.SSACommException;

import data.BitArray;
import data.DataObjectInterface;
import data.basictypes.Cardinal;
import data.enums.IpGroupTypeEnum;
import data.enums.SSIMessagesEnum;

import org.junit.Test;

public class DecodingTest {

	/** a field value as the stand-in encodes it */
	private static BitArray bytes(int... values) {
		// Eight bits per value, so bytes(1, '7') gives 0x01 then 0x37.
		BitArray data = new BitArray();
		for(int i = 0; i < values.length; i++)
			data.addBitsToEnd(values[i], 8);
		return data;
	}

	/**
	 * Passes only if decodeFields throws SSACommException with code 13; a normal return fails the
	 * test, and any other exception propagates and errors it.
	 */
	private static void assertInvalid(DataObjectInterface obj, BitArray data, SSIMessagesEnum message, int field)
			throws InterruptedException {
		try {
			obj.decodeFields(data, message, new Cardinal(field));
			fail("field " + field);
		}
		catch(SSACommException e) {
			assertEquals(13, e.getCode());
		}
	}

	@Test
	public void embeddedObjectsAndLists() throws Exception {
		Switch sw = new Switch();
		// port groups {2: {0: type 8, 8: extension group {1: extensions {5: entry {0: attributes {0: "7"}}}}}}
		sw.decodeFields(bytes(1, 1, 0, 2, 1, 2, 0, 0, 0, 0, 0, 8, 0, 8, 1, 1, 0, 1, 1, 1, 0, 5, 1, 1, 0, 0, 1, 1, 0, 0, 1, '7'),
				SSIMessagesEnum.DATA, new Cardinal(Switch.ID_PORT_GROUPS));
		// The bytes follow the server's encoding: presence 1, one field, id 0,2 = 2; then presence
		// 1, two fields, id 0 holding the 32-bit 8 and id 8 an object, nested down to id 0, a
		// string of length 1.
		PortGroup[] groups = sw.getPortGroups().getVoipExtGroups(new IpGroupTypeEnum(new Cardinal(8)));
		assertEquals(1, groups.length);
		assertEquals(2, groups[0].getIndex());
		assertEquals(0, sw.getPortGroups().getVoipExtGroups(new IpGroupTypeEnum(new Cardinal(7))).length);
		ExtensionGroup.ExtensionEntry entry =
				(ExtensionGroup.ExtensionEntry)groups[0].getExtensionsGroup().getExtensions().values().iterator().next();
		assertEquals(5, entry.getIndex());
		assertEquals("7", entry.getDefaultNumber());
		assertSame(groups[0], entry.getParent().getParent().getParent());

		// a path element refers to the existing object; presence 0 removes a list element
		assertSame(groups[0], sw.decodeFields(null, SSIMessagesEnum.GET_REF_OBJECT, new Cardinal(0))
				.decodeFields(null, SSIMessagesEnum.GET_REF_OBJECT, new Cardinal(2)));
		sw.getPortGroups().decodeFields(bytes(0), SSIMessagesEnum.DATA, new Cardinal(2));
		assertTrue(sw.getPortGroups().values().isEmpty());

		// a reference to a missing object, a message cut short
		assertInvalid(new PortGroup(1), null, SSIMessagesEnum.GET_REF_OBJECT, PortGroup.ID_EXTENSIONS_GROUP);
		// The message announces one field, but its two-byte id stops after the first byte.
		assertInvalid(sw, bytes(1, 1, 0), SSIMessagesEnum.DATA, Switch.ID_PORT_GROUPS);
	}

	@Test
	public void updownHistoryErrors() throws Exception {
		UpdownHistory history = new UpdownHistory();
		// Field 2 with a single byte, the initialising field with no bytes, and a reference to a
		// down alarm that was never decoded must each be rejected.
		assertInvalid(history, bytes(1), SSIMessagesEnum.DATA, 2);
		assertInvalid(history, bytes(), SSIMessagesEnum.DATA, UpdownHistory.ID_INITIALISING);
		assertInvalid(history, null, SSIMessagesEnum.GET_REF_OBJECT, UpdownHistory.ID_DOWN_ALARM);
	}
}

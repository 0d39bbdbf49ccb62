/*
 * Checks the description texts that UpdownHistory builds for link alarms in the switch data
 * StandIn serves. The expected strings are taken from ViewsProp, so the test follows whatever the
 * properties hold. Each history is reached by walking field ids from the session's Switch with
 * GET_REF_OBJECT.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import data.DataObjectInterface;
import data.basictypes.Cardinal;
import data.enums.SSIMessagesEnum;
import data.objects.UpdownHistory;

import org.junit.Test;

import prop.ViewsProp;

public class LinkAlarmTest {

	/** the up/down history at the path, found as the session finds the objects of a DATA message */
	private static UpdownHistory link(SSAViewer viewer, int... path) throws Exception {
		DataObjectInterface obj = viewer.session.getSw();
		for(int i = 0; i < path.length; i++)
			obj = obj.decodeFields(null, SSIMessagesEnum.GET_REF_OBJECT, new Cardinal(path[i]));
		return (UpdownHistory)obj;
	}

	private static String text(String key) {
		return ViewsProp.getString(key);
	}

	@Test
	public void descriptionTexts() throws Exception {
		try(StandIn standIn = new StandIn(StandIn.switchData())) {
			// startViewer returns only once the tree is loaded, so the objects walked below are
			// already decoded.
			SSAViewer viewer = standIn.startViewer();
			// expansion module 3, initialising; virtual module named by its port group
			assertEquals(text("InfoLinkAlarms.3") + "\n" + text("VirtualModuleTypeEnum.0") + " 3\n" + text("InfoAlarmService.77"),
					link(viewer, 0, 1, 3).getDescriptionText());
			assertEquals(text("InfoLinkAlarms.3") + "\n" + text("VirtualModuleTypeEnum.2") + " SIP Trunk Module",
					link(viewer, 0, 2, 3).getDescriptionText());
			assertEquals(text("InfoLinkAlarms.8"), link(viewer, 1, 0).getDescriptionText());
			// This link's text has no InfoLinkAlarms line; it joins two alarm service texts, the
			// second followed by the address.
			assertEquals(text("InfoAlarmService.73") + "\n" + text("InfoAlarmService.75") + " 192.0.2.10",
					link(viewer, 2, 1).getDescriptionText());
			assertEquals(text("InfoLinkAlarms.13"), link(viewer, 3, 0).getDescriptionText());
			assertEquals(text("InfoLinkAlarms.25"), link(viewer, 4, 0).getDescriptionText());
			// the control unit's link is up
			assertNull(link(viewer, 0, 3, 3).getDownAlarm());
			// With no down alarm the text is empty, not null.
			assertEquals("", link(viewer, 0, 3, 3).getDescriptionText());
			viewer.connection.cancel();
			viewer.dispose();
		}
	}
}

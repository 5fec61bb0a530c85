package com.veltario.solutions.ihm;

import static org.junit.Assert.*;

import com.veltario.solutions.BPATestBase;

import org.junit.Test;

import java.util.List;

public class SiteTest extends BPATestBase {

	@Test
	public void openASiteAndItsSubSite() {
		SharepointSite site = openSite(signIn(), 0);
		assertEquals(List.of("Contacts", "Projects", "Project Tasks", "Activities", "Shared Documents", "Tickets"),
				children(site, 0));
		assertEquals(List.of("Team Site"), children(site, 1));
	}
}

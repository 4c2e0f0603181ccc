/*
 * Drives the layers sample app and checks through the screen text how adding, removing and
 * toggling layers, modal popups, container swaps, refreshes and master visibility change what is
 * shown. The setup method installs and starts the app afresh for each test.
 */
package com.elrevio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LayersTest {

	private AppDriver driver;

	@Before
	public void start() throws Exception {
		driver = new AppDriver(System.out).install(new File("src/test/resources/apps/layers")).start();
	}

	/**
	 * Substring match on the whole screen text.
	 */
	private boolean shows(String text) {
		return driver.screenText().contains(text);
	}

	@Test
	public void layerAddShowsEachLayerOnce() {
		driver.tap("addLayer").tap("addLayer");
		String text = driver.screenText();
		assertTrue(text, text.contains("Layer one") && text.contains("Layer two") && text.contains("Base view"));
		// Tapping addLayer twice must not duplicate layer one, so its first and last positions
		// must coincide.
		assertEquals(text.indexOf("Layer one"), text.lastIndexOf("Layer one"));
	}

	@Test
	public void layerRemoveTakesThatLayerAway() {
		driver.tap("addLayer").tap("removeLayer");
		assertFalse(shows("Layer one"));
		// Removing one layer leaves the other layer in place.
		assertTrue(shows("Layer two"));
	}

	@Test
	public void layerToggleAddsThenRemoves() {
		driver.tap("toggleLayer");
		assertTrue(shows("Layer two"));
		driver.tap("toggleLayer");
		assertFalse(shows("Layer two"));
	}

	@Test
	public void layerRemoveAllTakesEveryLayerAway() {
		driver.tap("addLayer").tap("removeAll");
		assertFalse(shows("Layer one") || shows("Layer two"));
	}

	@Test
	public void layerAddModalShowsAPopupThatBlockRemoveModalCloses() {
		driver.tap("popupLayer");
		assertTrue(shows("Popup text"));
		driver.tap("Popup text");
		// Tapping the popup's own text closes it.
		assertFalse(shows("Popup text"));
	}

	@Test
	public void blockAddModalShowsAPopupThatTheBackKeyClosesFirst() {
		driver.tap("popupBlock");
		assertTrue(shows("Popup text"));
		// The back key closes the popup first; the base view still shows, so back did not also
		// leave the view.
		driver.back();
		assertFalse(shows("Popup text"));
		assertTrue(shows("Base view"));
	}

	@Test
	public void containerSetBlockPutsTheBlockInTheContainersPlace() {
		driver.tap("setContainer");
		assertTrue(shows("Swapped in"));
		// The container's former content, with its Count text, is replaced by the new block.
		assertFalse(shows("Count"));
	}

	@Test
	public void blockRefreshRefillsOnlyThatBlock() {
		driver.tap("refreshBlock");
		// Only the refreshed block's counter moves to 1; the base view's counter stays at 0.
		assertTrue(shows("Count 1"));
		assertTrue(shows("Base view 0"));
	}

	@Test
	public void viewRefreshRefillsEveryBlock() {
		driver.tap("refreshView");
		// A view refresh refills both blocks, so both counters read 2.
		assertTrue(shows("Count 2"));
		assertTrue(shows("Base view 2"));
	}

	@Test
	public void toggleMasterBlockVisibilityHidesAndShowsTheMaster() {
		driver.tap("toggleMaster");
		assertFalse(shows("Master pane"));
		// Hiding the master leaves the detail pane shown.
		assertTrue(shows("Detail pane"));
		driver.tap("toggleMaster");
		assertTrue(shows("Master pane"));
	}
}

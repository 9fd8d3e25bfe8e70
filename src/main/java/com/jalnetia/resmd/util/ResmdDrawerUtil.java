package com.jalnetia.resmd.util;

/**
 * The pages of the image viewer's drawer and their positions in its pager.
 */
public final class ResmdDrawerUtil {

	/**
	 * Studies (or exams) first, then the series of a study, then the volumes of a series.
	 */
	public enum DrawerPage {
		StudiesPage(0), SeriesPage(1), VolumesPage(2);

		private final int pageNumber;

		private DrawerPage(int pageNumber) {
			this.pageNumber = pageNumber;
		}

		public int getPageNumber() {
			return pageNumber;
		}
	}

	private ResmdDrawerUtil() {
	}

	/**
	 * @return the page at the pager position, or null for a position no page has
	 */
	public static DrawerPage getPageDescriptor(int position) {
		for (DrawerPage page : DrawerPage.values()) {
			if (page.getPageNumber() == position) {
				return page;
			}
		}
		return null;
	}
}

// Stand-in for the swipe-menu list's SwipeMenuCreator: fills the menu of each row, by its view type.
package cn.swu.swipemenulistview;

public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}

/*
 * Supplies browser JavaScript that lets the user drag elements of class "dialog" with the mouse.
 */
package org.zalsario.brownies.html.content;

/**
 * JavaScript for HTML content.
 */
public class HtmlJs {

	/**
	 * @return JavaScript which lets the user move elements of class "dialog" with the mouse
	 */
	public static String getDialogJs() {
		// Mousedown on a control or link is ignored. The pointer's offset from the current left
		// and top is kept, e.g. left 40 and clientX 100 give x 60, so a move to 130 sets left to
		// 70px; mouseup removes both listeners.
		return """
				// Elements of class "dialog" can be moved with the mouse
				document.addEventListener('mousedown', function(ev) {
					let dialog = ev.target.closest('.dialog');
					if (!dialog || ev.target.closest('input, textarea, select, button, a')) return;
					let x = ev.clientX - (parseInt(dialog.style.left) || 0);
					let y = ev.clientY - (parseInt(dialog.style.top) || 0);
					function move(e) {
						dialog.style.position = 'relative';
						dialog.style.left = (e.clientX - x) + 'px';
						dialog.style.top = (e.clientY - y) + 'px';
					}
					function up() {
						document.removeEventListener('mousemove', move);
						document.removeEventListener('mouseup', up);
					}
					document.addEventListener('mousemove', move);
					document.addEventListener('mouseup', up);
					ev.preventDefault();
				});
				""";
	}
}

/*
 * Plain record for one menu row: text id, label, frame, position, selection flag.
 */
package Game;

final class MenuItem
{
 int id;
 String label;
 int frame;
 int x;
 int y;
 boolean selected;
}

// Stand-in for the in-app review library's review handle (not served): what a review request gives back.
package y6;

public class b_2 {
}

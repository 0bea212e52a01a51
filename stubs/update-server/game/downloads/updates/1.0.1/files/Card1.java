// Stand-in card source delivered by 1.0.1.
public class Card1 {
}

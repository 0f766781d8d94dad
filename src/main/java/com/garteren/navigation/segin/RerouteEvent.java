/*
 * Holds a reroute type and two integer differences, one for time and one for distance. The int
 * constructor lets callers pass a raw type code, which fromInt maps to the enum.
 */
package com.garteren.navigation.segin;

public class RerouteEvent {
	public RerouteEvent() {
		type = Type.UNINITIALIZED;
		timeDiff = 0;
		distDiff = 0;
	}

	public RerouteEvent(Type type, int timeDiff, int distDiff) {
		this.type = type;
		this.timeDiff = timeDiff;
		this.distDiff = distDiff;
	}

	public RerouteEvent(int type, int timeDiff, int distDiff) {
		this(Type.fromInt(type), timeDiff, distDiff);
	}

	public enum Type {
		UNINITIALIZED(-1),
		REROUTE_TO_ROUTE(1),
		REROUTE_TO_TARGET(2),
		ENQUIRE_REROUTE(3),
		AUTOMATIC_REROUTE(4),
		ENQUIRED_REROUTE_ACCEPTED(5);

		private int id;

		Type(int value) {
			id = value;
		}

		/**
		 * Any code other than 1 to 5, including -1, maps to REROUTE_TO_ROUTE, so UNINITIALIZED is
		 * set only by the no-argument constructor.
		 */
		public static Type fromInt(int value) {
			switch (value) {
				case 1:
					return REROUTE_TO_ROUTE;
				case 2:
					return REROUTE_TO_TARGET;
				case 3:
					return ENQUIRE_REROUTE;
				case 4:
					return AUTOMATIC_REROUTE;
				case 5:
					return ENQUIRED_REROUTE_ACCEPTED;
				default:
					return REROUTE_TO_ROUTE;
			}
		}

		public int getId() {
			return id;
		}
	}

	public Type getType() {
		return type;
	}

	public int getTimeDiff() {
		return timeDiff;
	}

	public int getDistDiff() {
		return distDiff;
	}

	Type type;
	int timeDiff;
	int distDiff;
}

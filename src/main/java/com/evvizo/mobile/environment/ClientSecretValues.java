package com.evvizo.mobile.environment;

/**
 * Client identity secrets for each client and deployment environment.
 */
enum ClientSecretValues implements ClientSecret {

	/**
	 * Each environment has a EVVIZO_ and a STORECO_ constant. The Environment classes choose
	 * between them by package name, so a new environment needs both constants.
	 */
	EVVIZO_PRODUCTION {
		@Override
		public final String
		getClientIdentitySecret() {
			return "amluZ2l0LW1vYmlsZS1wcm9kOlo1ZXowV3BZSjI3OVl2WVhqbDAyTXl0N0NtNk90SnQ3";
		}
	},
	EVVIZO_ALPHA {
		@Override
		public final String
		getClientIdentitySecret() {
			return "amluZ2l0LW1vYmlsZS1hbHBoYTpCdGRsdzNiSDkzbGVUcmdqeWhuRUhSN0FTTzlPSFpoTA==";
		}
	},
	EVVIZO_TEST {
		@Override
		public final String
		getClientIdentitySecret() {
			return "amluZ2l0LW1vYmlsZTp0ZXN0LW1vYmlsZQ==";
		}
	},
	
	STORECO_PRODUCTION {
		@Override
		public final String
		getClientIdentitySecret() {
			return "c3RvcmVjby1tb2JpbGUtcHJvZDpoJDxSSyVONntrSEFFNnc=";
		}
	},
	STORECO_ALPHA {
		@Override
		public final String
		getClientIdentitySecret() {
			return "c3RvcmVjby1tb2JpbGUtYWxwaGE6N0pQJiUsUSVWZExNZSQ5";
		}
	},
	STORECO_TEST {
		@Override
		public final String
		getClientIdentitySecret() {
			return "c3RvcmVjby1tb2JpbGU6Jk4zO1dBaDJzXnYyTSU1LQ==";
		}
	};
}

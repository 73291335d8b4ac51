package com.caltanex.nativeLayer.uploading

package com.solranor.bio_x

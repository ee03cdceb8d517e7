package com.renvofen.llcase.ui.home.album

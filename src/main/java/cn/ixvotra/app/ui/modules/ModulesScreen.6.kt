package cn.ixvotra.app.ui.modules
